/*
 * Models a registration reply as seven string fields named in the nested enum. The inherited
 * BasicResponse gets the names and their positions from getElementList and getElementIndex, and
 * each getter reads one value through the inherited getValue using the constant's spelling.
 * Exceptions are printed and turned into null, so every getter's result needs a null check.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class RegistrationResponse extends BasicResponse implements Serializable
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
		// For "md5" this returns 5, because md5 is declared after user_thum; an unknown name
		// throws IllegalArgumentException.
		return mResponseDataElement.valueOf(element).ordinal();
	}

	public String getResult() {

		String result = null;
		try {
			result = this.getValue(mResponseDataElement.result.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getMessage() {

		String result = null;
		try {
			result = this.getValue(mResponseDataElement.message.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Reads the md5 key and returns it unchanged as a String.
	 */
	public String getMD5() {

		String result = null;
		try {
			result = this.getValue(mResponseDataElement.md5.name());
		} catch (Exception e) {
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

	/**
	 * The key here is user_nick_name, whereas LoginResponse reads nick_name for a getter of the
	 * same name.
	 */
	public String getUserNickname() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.user_nick_name.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	public String getUserThum() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.user_thum.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * The flag string is passed through without interpretation.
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

	public enum mResponseDataElement {
		/**
		 * This order differs from the getter order, and it is this order that fixes the indices.
		 */
		result,
		message,
		user_email,
		user_nick_name,
		user_thum,
		md5,
		nick_update_yn
	}

}
