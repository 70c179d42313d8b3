/*
 * Reads a token inquiry reply with four string fields. The nested enum gives the inherited
 * BasicResponse the names and indices, and each getter fetches one value through the inherited
 * getValue by constant name, printing the trace and returning null if the lookup throws.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class TokenInquiryResponse extends BasicResponse implements Serializable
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
	 * The amount is raw text; callers must convert it and handle null.
	 */
	public String getToken(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.token.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Reads the token_t key at index 3, not the total_token key that TotalTokenResponse uses.
	 */
	public String getTotalToken(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.token_t.name());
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
		token,
		token_t
	}

}
