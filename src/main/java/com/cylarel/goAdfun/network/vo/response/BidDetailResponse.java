/*
 * Describes the bid detail response: the enum lists every scalar field name it accepts, and its
 * order fixes each field's slot in the base class's value array. getElementIndex maps a name to
 * its slot through the enum, so setValue stores only names in the enum. Each getter reads one slot
 * through getValue and returns null when the server did not send that field. All values stay
 * strings; callers convert numbers and dates themselves.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class BidDetailResponse extends BasicResponse implements Serializable {
	
	private String[] mElementSet = null;

	@Override
	public void setValue(String elementName, String elementValue) {
		// Storage is the base class's; a name outside the enum makes valueOf throw inside
		// getElementIndex, which the base setValue catches, so the value is dropped.
		super.setValue(elementName, elementValue);
	}
	
	/**
	 * Constant names must match the response keys exactly, including case, since valueOf and
	 * getValue compare them as given; adding a constant adds a slot, because the base array is
	 * sized from values().
	 */
	public static enum mResponseDataElement {
		result,
		message,
		bid_id,
		bid_info,
		end_date,
		server_date,
		enter_fee_yn,
		enter_token,
		item_price,
		main_hookup_ad,
		max_token,
		progress,
		start_date,
		status,
		thum_cnt,
		time_status,
		title,
		user_token,
		view_cnt
	}

	@Override
	public Enum[] getElementList() {
		return mResponseDataElement.values();
	}

	@Override
	public int getElementIndex(String elementName) {
		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		// null; for example, bid_id maps to slot 2 and view_cnt to slot 18.
		return mResponseDataElement.valueOf(elementName).ordinal();
	}

	/**
	 * Each getter's catch prints the trace and returns null if the lookup fails; getValue itself
	 * also returns null for an unset slot.
	 */
	public String getResult() {
		String result = null;
		try {
			result = getValue(mResponseDataElement.result.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String getMessage() {
		String message = null;
		try {
			message = getValue(mResponseDataElement.message.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
	
	public String getBidId() {
		String bidId = null;
		try {
			bidId = getValue(mResponseDataElement.bid_id.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bidId;
	}
	
	public String getBidInfo()  {
		String bidInfo = null;
		try {
			bidInfo = getValue(mResponseDataElement.bid_info.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bidInfo;
	}
	
	public String getEndDate() {
		String endDate = null;
		try {
			endDate = getValue(mResponseDataElement.end_date.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return endDate;
	}
	
	public String getServerDate() {
		String serverDate = null;
		try {
			serverDate = getValue(mResponseDataElement.server_date.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serverDate;
	}
	
	public String getEnterFeeYn() {
		String feeYn = null;
		try {
			feeYn = getValue(mResponseDataElement.enter_fee_yn.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return feeYn;
	}
	
	public String getEnterToken() {
		String enterToken = null;
		try {
			enterToken = getValue(mResponseDataElement.enter_token.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return enterToken;
	}
	
	public String getItemPrice() {
		String itemPrice = null;
		try {
			itemPrice = getValue(mResponseDataElement.item_price.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemPrice;
	}
	
	/**
	 * Backed by the main_hookup_ad key.
	 */
	public String getHookupAd() {
		String HookupAd = null;
		try {
			HookupAd = getValue(mResponseDataElement.main_hookup_ad.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return HookupAd;
	}
	
	public String getMaxToken() {
		String maxToken = null;
		try {
			maxToken = getValue(mResponseDataElement.max_token.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return maxToken;
	}
	
	/**
	 * Returned as the raw string, unlike the base bid list parser, which turns progress into a
	 * float.
	 */
	public String getProgress() {
		String progress = null;
		try {
			progress = getValue(mResponseDataElement.progress.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return progress;
	}
	
	public String getStartDate() {
		String startDate = null;
		try {
			startDate = getValue(mResponseDataElement.start_date.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return startDate;
	}
	
	public String getStatus() {
		String status = null;
		try {
			status = getValue(mResponseDataElement.status.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	public String getThumCnt() {
		String thumCnt = null;
		try {
			thumCnt = getValue(mResponseDataElement.thum_cnt.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thumCnt;
	}
	
	public String getTimeStatus() {
		String timeStatus = null;
		try {
			timeStatus = getValue(mResponseDataElement.time_status.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeStatus;
	}
	
	public String getTitle() {
		String title = null;
		try {
			title = getValue(mResponseDataElement.title.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return title;
	}
	
	/**
	 * Backed by the user_token key, not enter_token or max_token.
	 */
	public String getToken() {
		String userToken = null;
		try {
			userToken = getValue(mResponseDataElement.user_token.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userToken;
	}
	
	public String getViewCnt() {
		String viewCnt = null;
		try {
			viewCnt = getValue(mResponseDataElement.view_cnt.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return viewCnt;
	}
}
