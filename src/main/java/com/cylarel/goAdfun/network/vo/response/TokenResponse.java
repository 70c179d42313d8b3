/*
 * Exposes a token reply as four string fields listed in the nested enum. getElementList and
 * getElementIndex share these names and indices with the inherited BasicResponse, and each getter
 * reads one value through the inherited getValue, printing and swallowing any exception so that it
 * returns null.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class TokenResponse extends BasicResponse implements Serializable {
	private String[] mElementSet = null;

	//=========================================================================
	// Method
	//=========================================================================

	
	@Override
	public void setValue(String name,String value) {
		super.setValue(name, value);
	}
	
	@Override
	public Enum[] getElementList() {
		return mResponseDataElement.values();
	}

	@Override
	public int getElementIndex(String element) {
		// "token" gives 2 and "test" gives 3; an unknown name throws IllegalArgumentException.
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

	public String getToken() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.token.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Reads the key named test and returns it as a String.
	 */
	public String getTest() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.test.name());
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
		token,
		test
	}
	
}
