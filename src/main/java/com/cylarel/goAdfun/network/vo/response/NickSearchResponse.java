/*
 * Wraps a nickname search reply in seven string fields named by the nested enum. Through
 * getElementList and getElementIndex, the inherited BasicResponse sees those names and their
 * positions; the getters read the values back through the inherited getValue, keyed by constant
 * name. Each getter prints and swallows any exception, so null stands for both a missing value and
 * a failed lookup.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class NickSearchResponse  extends BasicResponse implements Serializable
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
		// For example, "sender_token" gives 5; a name outside the enum throws
		// IllegalArgumentException.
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

	public String getNickEmail() {

		String result = null;
		try {
			result = this.getValue(mResponseDataElement.nick_email.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Unlike NickCheckResponse, this reads the nick_name key rather than user_nick_name.
	 */
	public String getNickname() {

		String result = null;
		try {
			result = this.getValue(mResponseDataElement.nick_name.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String getSenderEmail() {

		String result = null;
		try {
			result = this.getValue(mResponseDataElement.sender_email.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The token is returned as text; callers must parse and null-check it.
	 */
	public String getSenderToken() {

		String result = null;
		try {
			result = this.getValue(mResponseDataElement.sender_token.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The count is also a String and may be null.
	 */
	public String getUserCount() {

		String result = null;
		try {
			result = this.getValue(mResponseDataElement.user_count.name());
		} catch (Exception e) {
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
		nick_email,
		nick_name,
		sender_email,
		sender_token,
		user_count
	}

}
