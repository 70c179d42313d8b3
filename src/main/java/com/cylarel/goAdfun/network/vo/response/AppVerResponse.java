/*
 * Wraps a reply with the keys result, message and curr_ver named by the nested enum; each getter
 * reads its key through the inherited getValue and returns null after printing the stack trace if
 * that throws.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class AppVerResponse extends BasicResponse implements Serializable {

	public AppVerResponse() {}
	
	private String[] mElementSet = null;

	public void setValue(String key, String value) {
		super.setValue(key, value);
	}
	@Override
	public Enum[] getElementList() {
		return mResponseDataElement.values();
	}

	@Override
	public int getElementIndex(String name) {
		// valueOf throws IllegalArgumentException for a name outside the enum; otherwise the
		// ordinal is the declaration position, e.g. curr_ver gives 2.
		return mResponseDataElement.valueOf(name).ordinal();
	}

	public String getResult() {
		try {
			return getValue(mResponseDataElement.result.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getMessage() {
		try {
			return getValue(mResponseDataElement.message.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getCurrVer() {
		try {
			return getValue(mResponseDataElement.curr_ver.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	public enum mResponseDataElement {
		result,
		message,
		curr_ver
	}
}
