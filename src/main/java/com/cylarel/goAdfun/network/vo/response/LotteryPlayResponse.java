/*
 * Carries the reply to a lottery play as nine string fields listed in the nested enum. The
 * inherited BasicResponse learns those names and their indices through getElementList and
 * getElementIndex. Each getter pulls one value through the inherited getValue using the matching
 * constant's name. A thrown exception is printed and the getter returns null.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class LotteryPlayResponse extends BasicResponse implements Serializable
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
		// "play_id" maps to 3 and "facebook_flag" to 8; an unknown name throws
		// IllegalArgumentException from valueOf.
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
	 * The key is lottery_item_id, at index 2.
	 */
	public String getLotteryItemId(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.lottery_item_id.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	public String getPlayId(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.play_id.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	public String getProduct(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.product.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * The token amount stays a String; callers must convert it and handle null.
	 */
	public String getMyToken(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.my_token.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Passes the flag through unchanged; its meaning is decided by the caller.
	 */
	public String getSuccessFlag(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.success_flag.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Uses the same daily_limit key as LotteryListResponse, but the two classes give it different
	 * indices: 7 here and 4 there.
	 */
	public String getDailyLimit(){
		String result = null;
		try {
			result = this.getValue(mResponseDataElement.daily_limit.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	public String getFacebookFlag() {
		String result = null;
		try {
			result = this.getValue(
					mResponseDataElement.facebook_flag.name());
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
		 * Indices follow this order from 0, so a new field added anywhere but the end shifts the
		 * indices of those after it.
		 */
		result,
		message,
		lottery_item_id,
		play_id,
		product,
		my_token,
		success_flag,
		daily_limit,
		facebook_flag
	}
	
}
