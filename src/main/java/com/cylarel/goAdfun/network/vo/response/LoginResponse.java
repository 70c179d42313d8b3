/*
 * Maps a login reply onto seven named string fields. The nested enum gives the inherited
 * BasicResponse the field list and each name's index, and each getter fetches one field through
 * the inherited getValue using the constant's exact spelling. A failing lookup is printed and
 * reported as null rather than thrown, so callers must check every getter's result for null.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class LoginResponse extends BasicResponse implements Serializable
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
		// The index is the constant's ordinal, so "user_name" yields 3; a name not in the enum
		// throws IllegalArgumentException.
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

	public String getUserEmail() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.user_email.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getUserName() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.user_name.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getUserThum(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.user_thum.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the field keyed nick_name, not a key with a user_ prefix.
	 */
	public String getUserNickname(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.nick_name.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Returns the raw flag string unchanged; no yes/no conversion happens here.
	 */
	public String getNickUpdateYn(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.nick_update_yn.name());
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
		 * Declaration order defines the indices, so user_thum is 5 and nick_update_yn is 6, even
		 * though their getters appear in a different order.
		 */
		result,
		message,
		user_email,
		user_name,
		nick_name,
		user_thum,
		nick_update_yn
	}

}
