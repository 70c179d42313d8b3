/*
 * Wraps a reply with the keys result, message and save_point named by the nested enum; each getter
 * reads its key through the inherited getValue and returns null after printing the stack trace if
 * that throws.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class AddInfoResponse extends BasicResponse implements Serializable {

	public AddInfoResponse() {}
	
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
		// ordinal is the declaration position, e.g. save_point gives 2.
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
	public String getSavePoint() {
		try {
			return getValue(mResponseDataElement.save_point.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	public enum mResponseDataElement {
		result,
		message,
		save_point
	}
}
