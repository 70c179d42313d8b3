/*
 * Exposes a lottery list reply as eight string fields named by the nested enum. getElementList and
 * getElementIndex give the inherited BasicResponse those names and their positions, and the
 * getters read values back through the inherited getValue, keyed by each constant's name. An
 * exception inside any getter is printed and swallowed, leaving null as the result.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class LotteryListResponse extends BasicResponse
		implements Serializable {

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
		// For example, "sdk_name" returns 5; passing null makes valueOf throw
		// NullPointerException.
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
	public String getLotteryId() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.lottery_id.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The price is handed back as text; parsing it to a number is left to the caller.
	 */
	public String getTokenPrice() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.token_price.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The limit is also a String, and it is null if the lookup threw.
	 */
	public String getDailyLimit() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.daily_limit.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getSdkName() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.sdk_name.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads facebook_flag, which is the last constant, at index 7.
	 */
	public String getFacebookFlag() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement
					.facebook_flag.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads is_video_ad at index 6, which comes before facebook_flag in the enum although its
	 * getter comes after.
	 */
	public String getIsVideoAd() {
		String result = null;
		try {
			result = this.getValue(mResponseDataElement
					.is_video_ad.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	//=========================================================================
	// Enum
	//=========================================================================
	
	public enum mResponseDataElement{
		/**
		 * Only these names are accepted by getElementIndex; moving an entry changes the index of
		 * every entry after it.
		 */
		result,
		message,
		lottery_id,
		token_price,
		daily_limit,
		sdk_name,
		is_video_ad,
		facebook_flag
	}

}
