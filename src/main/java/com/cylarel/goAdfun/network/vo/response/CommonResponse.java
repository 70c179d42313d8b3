/*
 * Describes a reply that carries only result and message. The nested enum lists those two names
 * for the inherited BasicResponse, and the two getters read them through the inherited getValue by
 * constant name, printing the stack trace and returning null when that lookup throws.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class CommonResponse extends BasicResponse implements Serializable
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
		// Maps a field name to its position in the enum, so "message" gives 1; an unknown name
		// makes valueOf throw IllegalArgumentException out of this method.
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

	//=========================================================================
	// Enum
	//=========================================================================
	
	public enum mResponseDataElement{
		result,
		message
	}

}
