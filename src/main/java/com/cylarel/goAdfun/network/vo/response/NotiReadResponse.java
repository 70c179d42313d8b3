/*
 * Reads a notification read-state reply. Four field names live in the nested enum that is exposed
 * to the inherited BasicResponse, and each getter fetches one value through the inherited getValue
 * by that name, printing the trace and yielding null when the call throws.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class NotiReadResponse extends BasicResponse implements Serializable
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
	 * The flag comes back as raw text; no true/false mapping is applied here.
	 */
	public String getNotiReadFlag(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.noti_read_flag.name());
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	public String getNewsReadFlag(){
		String result = null;
		try{
			result = this.getValue(mResponseDataElement.news_read_flag.name());
		}catch(Exception e){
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
		/**
		 * noti_read_flag is index 2 and news_read_flag is index 3 for getElementIndex.
		 */
		noti_read_flag,
		news_read_flag
	}

}
