/*
 * Reads a reply that holds result, message and total_token. The nested enum supplies these names
 * and their indices to the inherited BasicResponse, and each getter reads one value through the
 * inherited getValue by constant name, returning null if that call throws.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class TotalTokenResponse extends BasicResponse implements Serializable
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
	 * The total is returned as text, keyed total_token at index 2, so callers must parse it and
	 * check for null.
	 */
	public String getTotalToken(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.total_token.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}


	//=========================================================================
	// Enum
	//=========================================================================

	public enum mResponseDataElement {
		result,
		message,
		total_token
	}
}
