/*
 * Holds an SDK earn reply as six string fields named in the nested enum. The enum list and each
 * name's index go to the inherited BasicResponse via getElementList and getElementIndex. The
 * getters read token, sdk_name and user_token back through the inherited getValue, printing the
 * trace and returning null on any exception.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class SdkEarnResponse extends BasicResponse implements Serializable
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
		// "token" gives 3 and "user_token" gives 5; a name outside the enum makes valueOf throw
		// IllegalArgumentException.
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

	public String getToken(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.token.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	public String getSdkName(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.sdk_name.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	public String getUserToken(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.user_token.name());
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
		 * sdk_name comes before token here, so its index is 2. md5 is index 4 and is part of the
		 * list getElementList returns.
		 */
		sdk_name,
		token,
		md5,
		user_token
	}
	
}
