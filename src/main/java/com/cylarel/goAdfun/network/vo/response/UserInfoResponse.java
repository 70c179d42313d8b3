/*
 * Turns a user profile reply into eighteen string fields named in the nested enum. The inherited
 * BasicResponse receives that list and each name's index through getElementList and
 * getElementIndex, and every getter reads one field through the inherited getValue, keyed by the
 * constant's exact spelling. No getter throws: any exception is printed and null is returned, so a
 * null can mean either an absent field or a failed lookup. No value is parsed or checked here, so
 * dates, counts and flags all stay raw strings.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class UserInfoResponse extends BasicResponse implements Serializable {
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
		// For example, "user_level" returns 13 and "type" returns 17; valueOf throws
		// IllegalArgumentException for any other name and NullPointerException for null.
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

	public String getUserEmail() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.user_email.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getUserNickname() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.user_nick_name.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The method is spelled Thumb, but it reads the user_thum key.
	 */
	public String getUserThumb() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.user_thum.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getUserFname() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.user_fname.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getUserLname() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.user_lname.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getUserSex() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.user_sex.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The date comes back as a raw string; any format parsing is up to the caller.
	 */
	public String getBirthDate() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.birth_date.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getAddress() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.address.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getCity() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.city.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getState() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.state.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The zip code is kept as a String and is never converted to a number here.
	 */
	public String getZipcode() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.zipcode.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getUserLevel() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.user_level.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getUserToken() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.user_token.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads news_read_flag, even though the method name leaves out Flag.
	 */
	public String getNewsRead() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.news_read_flag.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returned as text, so a caller doing arithmetic must parse it and handle null.
	 */
	public String getPointToNext() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.point_to_next.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Reads the key named type, which is the last constant, at index 17.
	 */
	public String getType() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.type.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	//=========================================================================
	// Enum
	//=========================================================================

	public enum mResponseDataElement {
		/**
		 * Indices run from 0 to 17 in this order; adding a field anywhere but the end shifts every
		 * later index.
		 */
		result,
		message,
		user_email,
		user_nick_name,
		user_thum,
		user_fname,
		user_lname,
		user_sex,
		birth_date,
		address,
		city,
		state,
		zipcode,
		user_level,
		user_token,
		news_read_flag,
		point_to_next,
		type
	}
	
}
