/*
 * Holds the string fields listed by the nested mResponseDataElement enum, storing them through the
 * inherited setValue. The element list and index methods expose that enum so a key name can be
 * mapped to its declaration position. Each getter reads one key through the inherited getValue by
 * the enum constant's name and, if that throws, prints the stack trace and returns null, so any
 * failure reaches callers only as null.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class AdsDetailResponse extends BasicResponse implements Serializable {

	public AdsDetailResponse() {}
	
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
		// valueOf throws IllegalArgumentException for a name outside the enum; the ordinal follows
		// declaration order rather than getter order, e.g. desc gives 5 and main_hookup_ad gives
		// 19.
		return mResponseDataElement.valueOf(name).ordinal();
	}

	/**
	 * Every getter below follows this pattern, passing the enum constant's name as the key so the
	 * key text lives only in the enum.
	 */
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
	public String getAdrName() {
		try {
			return getValue(mResponseDataElement.adr_name.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getAdrThumUrl() {
		try {
			return getValue(mResponseDataElement.adr_thum_url.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getAdsId() {
		try {
			return getValue(mResponseDataElement.ads_id.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getAdsType() {
		try {
			return getValue(mResponseDataElement.ads_type.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getComCnt() {
		try {
			return getValue(mResponseDataElement.com_cnt.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getDesc() {
		try {
			return getValue(mResponseDataElement.desc.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getEndlessHookupAd() {
		try {
			return getValue(mResponseDataElement.endless_hookup_ad.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Reads the main_hookup_ad key even though the getter name is shorter than the key.
	 */
	public String getMainHookAd() {
		try {
			return getValue(mResponseDataElement.main_hookup_ad.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getRegDate() {
		try {
			return getValue(mResponseDataElement.reg_date.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getRelCnt() {
		try {
			return getValue(mResponseDataElement.rel_cnt.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getShareHookupAd() {
		try {
			return getValue(mResponseDataElement.share_hookup_ad.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getThumCnt() {
		try {
			return getValue(mResponseDataElement.thum_cnt.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getThumUrl() {
		try {
			return getValue(mResponseDataElement.thum_url.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getTitle() {
		try {
			return getValue(mResponseDataElement.title.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getToken() {
		try {
			return getValue(mResponseDataElement.token.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getVideoUrl() {
		try {
			return getValue(mResponseDataElement.video_url.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getViewCnt() {
		try {
			return getValue(mResponseDataElement.view_cnt.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getViewType() {
		try {
			return getValue(mResponseDataElement.view_type.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
		
	/**
	 * Reordering or inserting constants shifts every later ordinal returned by getElementIndex,
	 * and renaming one changes the key its getter reads.
	 */
	public enum mResponseDataElement {
		result,
		message,
		com_cnt,
		thum_cnt,
		adr_name,
		desc,
		ads_type,
		thum_url,
		rel_cnt,
		adr_thum_url,
		reg_date,
		endless_hookup_ad,
		title,
		view_type,
		video_url,
		token,
		ads_id,
		share_hookup_ad,
		view_cnt,
		main_hookup_ad
	}
}
