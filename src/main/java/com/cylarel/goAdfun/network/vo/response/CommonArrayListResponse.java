/*
 * Declares the reply fields result, message and total_count as a nested enum and hands them to the
 * inherited BasicResponse through getElementList and getElementIndex. Each getter reads one field
 * back through the inherited getValue, keyed by the constant's name, and yields null if that call
 * throws.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class CommonArrayListResponse extends BasicResponse implements Serializable
{
	private String[] mElementSet = null;

	//=========================================================================
	// Method
	//=========================================================================

	
	@Override
	public void setValue(String name, String value){
		super.setValue(name, value);
	}
		
	@Override
	public Enum[] getElementList(){
		return mResponseDataElement.values();
	}

	@Override
	public int getElementIndex(String element){
		// valueOf throws IllegalArgumentException for a name outside the enum and
		// NullPointerException for null; neither is caught here. "total_count" gives 2.
		return mResponseDataElement.valueOf(element).ordinal();
	}
	
	public String getResult(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.result.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	public String getMessage(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.message.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The count is returned as the raw String, so a caller must parse it.
	 */
	public String getTotalCount(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.total_count.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	//=========================================================================
	// Enum
	//=========================================================================
	
	public enum mResponseDataElement{
		/**
		 * Constant order fixes each ordinal that getElementIndex returns, so inserting or
		 * reordering entries shifts those indices.
		 */
		result,
		message,
		total_count
	}
	
}
