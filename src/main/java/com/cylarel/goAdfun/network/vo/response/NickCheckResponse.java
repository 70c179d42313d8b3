/*
 * Represents a nickname check reply with four string fields. The nested enum supplies the names
 * and indices to the inherited BasicResponse, and each getter reads one field through the
 * inherited getValue by constant name, printing the trace and returning null if that call throws.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class NickCheckResponse extends BasicResponse implements Serializable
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
	 * Reads user_nick_name, so the key differs from the method name.
	 */
	public String getNickname(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.user_nick_name.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * The exist value is returned as raw text and is not converted to a boolean.
	 */
	public String getExist(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.exist.name());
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
		message,
		/**
		 * user_nick_name is index 2 and exist is index 3 for getElementIndex.
		 */
		user_nick_name,
		exist
	}

}
