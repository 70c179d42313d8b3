/*
 * Holds the fields of one server response in two forms: named string values, kept in an array
 * whose slots follow the order of a subclass's enum, and typed item lists parsed from JSON arrays.
 * Subclasses supply getElementList and getElementIndex. The constructor sizes the array from
 * getElementList, setValue writes a slot through getElementIndex, and getValue and toString read
 * slots by walking getElementList. Each list setter turns one JSON array into model objects and
 * appends them to its own list. The paired getter returns that same list, so callers share it.
 */
package com.cylarel.goAdfun.network.vo.response;

import com.cylarel.goAdfun.model.ListItemAds;
import com.cylarel.goAdfun.model.ListItemBid;
import com.cylarel.goAdfun.model.ListItemBidDetail;
import com.cylarel.goAdfun.model.ListItemBidPost;
import com.cylarel.goAdfun.model.ListItemComment;
import com.cylarel.goAdfun.model.ListItemHistoryToken;
import com.cylarel.goAdfun.model.ListItemNews;
import com.cylarel.goAdfun.model.ListItemNoti;
import com.cylarel.goAdfun.model.ListItemShop;
import com.cylarel.goAdfun.model.ListItemStore;
import com.cylarel.goAdfun.model.ListItemWinUser;
import com.cylarel.goAdfun.model.ListWinnerItem;
import com.cylarel.goAdfun.model.LotteryItem;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must make getElementIndex return the position that the same name has in
 * getElementList, because setValue writes by that index while getValue and toString read by list
 * position.
 */
public abstract class BasicResponse implements BasicDataInterface, Serializable {
	
	/**
	 * One slot per element name; a slot stays null until setValue fills it.
	 */
	private String[] mElementSet = null;
	
	public BasicResponse() {
		// This runs before subclass fields are initialised, so getElementList must not depend on
		// instance state; the subclasses here return static enum values.
		mElementSet = new String[getElementList().length];
	}
	
	@Override
	public void setValue(String elementName, String elementValue) {
		try {
			// Any exception from the lookup or the store, such as one for a name the subclass does
			// not know, is caught and printed, so the value is dropped and the slot keeps its old
			// content.
			int pos = getElementIndex(elementName);
			mElementSet[pos] = elementValue;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getValue(String elementName) {
		Enum[] elementList = getElementList();
		
		// Linear match on the enum constant name; an unknown name and an unset slot both return
		// null, so callers cannot tell them apart.
		for (int i = 0; i < elementList.length; i++) {
    		if (elementList[i].name().compareTo(elementName) == 0) return mElementSet[i];
    	}
		
		return null;
	}
	
	public String toString() {
		String out = new String();
		
		Enum[] elementList = getElementList();
		
		for (int i = 0; i < elementList.length; i++) {
			String elementName = elementList[i].name();
			// Unset slots print as null; with three elements and only the first set, the output is
			// the lines result : 1, message : null and title : null.
			out += elementName + " : " + mElementSet[getElementIndex(elementName)] + "\n";
		}
		
		return out;
	}
	
	/**
	 * Filled only by setAdsListItem; each call appends, so parsing two arrays leaves the items of
	 * both.
	 */
	private ArrayList<ListItemAds> mAdsListItem = new ArrayList<>();
	
	/**
	 * Each element's type picks which keys are read: HOUSE_AD reads one house-ad record, and any
	 * other type reads SDK slot 1 and, for half images, slot 2. Every key read is required; a
	 * missing one throws JSONException, which ends the loop, keeping the items already added and
	 * dropping the rest.
	 */
	public void setAdsListItem(JSONArray jsonArray) {
		
		try {
			for (int i = 0; i <= jsonArray.length() - 1; i++) {
				JSONObject jb = jsonArray.getJSONObject(i);
				ListItemAds item = new ListItemAds();
				
				item.type = jb.getString("type");
				
				if (item.type.equals("HOUSE_AD")) {
					item.adr_name = jb.getString("adr_name");
					// Relative image paths from the server are prefixed with the fixed media host,
					// so a thumbnail path /a.jpg becomes that host followed by /a.jpg.
					item.adr_thum_url = "http://www.media.example" + jb.getString("adr_thum_url");
					item.ads_id = jb.getString("ads_id");
					item.ads_type = jb.getString("ads_type");
					item.token = jb.getString("token");
					item.reg_date = jb.getString("reg_date");
					item.thum_url = "http://www.media.example" + jb.getString("thum_url");
					item.title = jb.getString("title");
				} else {
					item.img_type = jb.getString("img_type");
					item.hookupad = jb.getString("hookup_ad");
					item.sdk_seq = jb.getString("sdk_seq");
					item.sdk_name1 = jb.getString("sdk_name1");
					item.max_ad_runtime1 = jb.getString("max_ad_runtime1");
					item.thum_url1 = "http://www.media.example" + jb.getString("thum_url1");
					item.token1 = jb.getString("token1");
					
					// Case-insensitive, so HALF and half both load the second SDK slot; any other
					// value leaves its fields unset.
					if (item.img_type.toLowerCase().equals("half")) {
						item.sdk_name2 = jb.getString("sdk_name2");
						item.max_ad_runtime2 = jb.getString("max_ad_runtime2");
						item.thum_url2 = "http://www.media.example" + jb.getString("thum_url2");
						item.token2 = jb.getString("token2");
					}
				}
				mAdsListItem.add(item);
			}
		} catch (JSONException e) {
			// Only JSONException is handled; a null array throws NullPointerException from
			// length() and escapes to the caller.
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the live list, not a copy; changes the caller makes show in later calls.
	 */
	public ArrayList<ListItemAds> getAdsListItem() {
		return mAdsListItem;
	}
	
	private ArrayList<ListItemBid> mBidListItems = new ArrayList<ListItemBid>();
	
	public void setBidListItem(JSONArray jsonArray) {
		
		try {
			for (int i = 0; i <= jsonArray.length() - 1; i++) {
				JSONObject jb = jsonArray.getJSONObject(i);
				ListItemBid item = new ListItemBid();
				
				item.bidId = jb.getString("bid_id");
				item.endDate = jb.getString("end_date");
				item.enterToken = jb.getString("enter_token");
				item.enterFeeYN = jb.getString("enter_fee_yn");
				// A non-numeric progress string makes Float.valueOf throw NumberFormatException,
				// which is not a JSONException and so escapes the method; a value of 42.5 stores
				// 42.5f.
				item.progress = Float.valueOf(jb.getString("progress"));
				item.regDate = jb.getString("reg_date");
				item.startDate = jb.getString("start_date");
				item.status = jb.getString("status");
				item.thumUrl = "http://www.media.example" + jb.getString("thum_url");
				item.title = jb.getString("title");
				
				mBidListItems.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<ListItemBid> getBidListItem() {
		return mBidListItems;
	}
	
	private ArrayList<ListItemShop> mListItemShops = new ArrayList<>();
	
	/**
	 * Follows the same rules as the ad list: every key is required, and an error stops the loop
	 * while keeping the items already added.
	 */
	public void setShopListItem(JSONArray jsonArray) {
		
		try {
			for (int i = 0; i <= jsonArray.length() - 1; i++) {
				JSONObject jb = jsonArray.getJSONObject(i);
				ListItemShop item = new ListItemShop();
				
				item.destination = jb.getString("destination");
				item.seq = jb.getString("seq");
				item.thumUrl = "http://www.media.example" + jb.getString("thum_url");
				item.shoppingId = jb.getString("shopping_id");
				item.shoppingInfo = jb.getString("shopping_info");
				item.title = jb.getString("title");
				item.endDate = jb.getString("end_date");
				item.imageType = jb.getString("image_type");
				
				mListItemShops.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<ListItemShop> getShopListItem() {
		return mListItemShops;
	}
	
	private ArrayList<ListItemBidDetail> mBidDetailItems = new ArrayList<>();
	
	/**
	 * Reads only the image URL and name; the URL gets the media host prefix.
	 */
	public void setBidDetailItem(JSONArray jsonArray) {
		
		try {
			for (int i = 0; i <= jsonArray.length() - 1; i++) {
				JSONObject jb = jsonArray.getJSONObject(i);
				ListItemBidDetail item = new ListItemBidDetail();
				
				item.imgUrl = "http://www.media.example" + jb.getString("img_url");
				item.imgName = jb.getString("img_name");
				
				mBidDetailItems.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<ListItemBidDetail> getBidDetailItem() {
		return mBidDetailItems;
	}
	
	private ArrayList<ListItemBidPost> mBidPostItems = new ArrayList<>();
	
	/**
	 * These entries have no URL fields, so nothing is prefixed.
	 */
	public void setBidPostListItem(JSONArray jsonArray) {
		
		try {
			for (int i = 0; i <= jsonArray.length() - 1; i++) {
				JSONObject jb = jsonArray.getJSONObject(i);
				ListItemBidPost item = new ListItemBidPost();
				
				item.regDate = jb.getString("reg_date");
				item.postToken = jb.getString("post_token");
				item.nickname = jb.getString("nick_name");
				
				mBidPostItems.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<ListItemBidPost> getBidPostListItem() {
		return mBidPostItems;
	}
	
	private ArrayList<ListItemComment> mCommentItems = new ArrayList<>();
	
	public void setCommentListItem(JSONArray jsonArray) {
		
		try {
			for (int i = 0; i <= jsonArray.length() - 1; i++) {
				JSONObject jb = jsonArray.getJSONObject(i);
				ListItemComment item = new ListItemComment();
				
				item.comment = jb.getString("comment");
				item.userId = jb.getString("user_id");
				item.nickname = jb.getString("nick_name");
				// Unlike the thumbnail fields elsewhere, user_thum is stored as received, without
				// the host prefix.
				item.userThum = jb.getString("user_thum");
				item.regDate = jb.getString("reg_date");
				
				mCommentItems.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<ListItemComment> getCommentListItem() {
		return mCommentItems;
	}
	
	private ArrayList<ListItemStore> mListItemStores = new ArrayList<>();
	
	public void setStoreListItem(JSONArray jsonArray) {
		
		try {
			for (int i = 0; i <= jsonArray.length() - 1; i++) {
				JSONObject jb = jsonArray.getJSONObject(i);
				ListItemStore item = new ListItemStore();
				
				item.category = jb.getString("category");
				item.itemId = jb.getString("item_id");
				item.title = jb.getString("title");
				item.itemInfo = jb.getString("item_info");
				item.thumUrl = "http://www.media.example" + jb.getString("thum_url");
				// getInt accepts a JSON number or a numeric string such as 5; anything else throws
				// JSONException and ends the loop.
				item.stockCnt = jb.getInt("stock_cnt");
				item.expDate = jb.getString("exp_date");
				item.soldout_yn = jb.getString("soldout_yn");
				item.tokenAmount = jb.getInt("token_amount");
				item.regDate = jb.getString("reg_date");
				
				mListItemStores.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<ListItemStore> getStoreListItem() {
		return mListItemStores;
	}
	
	private ArrayList<ListItemNews> mNewsListItems = new ArrayList<>();
	
	public void setNewsListItem(JSONArray jsonArray) {
		
		try {
			for (int i = 0; i <= jsonArray.length() - 1; i++) {
				
				ListItemNews item = new ListItemNews();
				JSONObject jb = jsonArray.getJSONObject(i);
				
				item.newsId = jb.getString("news_id");
				item.title = jb.getString("title");
				item.content = jb.getString("content");
				item.regDate = jb.getString("reg_date");

				mNewsListItems.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<ListItemNews> getNewsListItem() {
		return mNewsListItems;
	}
	
	private ArrayList<ListItemNoti> mNotiListItems = new ArrayList<>();
	
	public void setNotiListItem(JSONArray jsonArray) {
		
		try {
			for (int i = 0; i <= jsonArray.length() - 1; i++) {
				ListItemNoti item = new ListItemNoti();
				JSONObject jb = jsonArray.getJSONObject(i);
				
				item.notiId = jb.getString("noti_id");
				// The notification image URL is stored as received, without the host prefix.
				item.notiImgUrl = jb.getString("noti_img_url");
				item.category = jb.getString("category");
				item.bidNo = jb.getString("bid_no");
				item.status = jb.getString("status");
				item.title = jb.getString("title");
				item.content = jb.getString("content");
				item.senderId = jb.getString("sender_id");
				item.senderNick = jb.getString("sender_nick");
				item.senderThum = jb.getString("sender_thum");
				item.regDate = jb.getString("reg_date");
				item.read_yn = jb.getString("read_yn");
				mNotiListItems.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<ListItemNoti> getNotiListItem() {
		return mNotiListItems;
	}
	
	private ArrayList<ListItemHistoryToken> mListItemTokensHistory = new ArrayList<>();
	
	/**
	 * The token value is kept as a string and is not parsed as a number here.
	 */
	public void setTokenHistoryItem(JSONArray jsonArray) {
		
		try {
			for (int i = 0; i <= jsonArray.length() -1; i++) {
				JSONObject jb = jsonArray.getJSONObject(i);
				ListItemHistoryToken item = new ListItemHistoryToken();
				
				item.regDate = jb.getString("reg_date");
				item.desc = jb.getString("desc");
				item.token = jb.getString("token");
				
				mListItemTokensHistory.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<ListItemHistoryToken> getTokenHistoryItem() {
		return mListItemTokensHistory;
	}
	
	private ArrayList<ListWinnerItem> mWinnerItems = new ArrayList<>();
	
	public void setWinnerItems(JSONArray jsonArray) {
		
		try {
			for (int i = 0; i <= jsonArray.length() - 1; i++) {
				JSONObject jb = jsonArray.getJSONObject(i);

				ListWinnerItem item = new ListWinnerItem();
				
				item.bidId = jb.getString("bid_id");
				item.dueDate = jb.getString("due_date");
				item.enterFeeYn = jb.getString("enter_fee_yn");
				item.enterToken = jb.getString("enter_token");
				item.maxToken = jb.getString("max_token");
				item.regDate = jb.getString("reg_date");
				item.startDate = jb.getString("start_date");
				item.thumUrl = "http://www.media.example" + jb.getString("thum_url");
				item.title = jb.getString("title");
				// A missing userlist key throws JSONException and stops the outer loop, but bad
				// entries inside the array are skipped one by one by setUserList.
				setUserList(jb.getJSONArray("userlist"), item.userList);

				mWinnerItems.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends to the list passed in, so userList must be non-null; here it is each winner item's
	 * own list. The try sits inside the loop, so a malformed entry is printed and skipped while
	 * later entries are still read; for example, entries 0 and 2 are kept when entry 1 lacks rank.
	 */
	public void setUserList(JSONArray jsonArray, ArrayList<ListItemWinUser> userList) {
		
		for (int i = 0; i <= jsonArray.length() - 1; i++ ) {
			try {
				JSONObject jb = jsonArray.getJSONObject(i);
				
				ListItemWinUser winItem = new ListItemWinUser();
				
				winItem.nickName = jb.getString("nick_name");
				winItem.rank = jb.getString("rank");
				winItem.userThum = jb.getString("user_thum");
				winItem.winPrice = jb.getString("win_price");
				winItem.prize = jb.getString("prize");
				winItem.prizeUrl = jb.getString("prize_url");
				
				userList.add(winItem);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public ArrayList<ListWinnerItem> getWinnerItem() {
		return mWinnerItems;
	}
	
	private ArrayList<LotteryItem> mLotteryItems = new ArrayList<>();
	
	/**
	 * Only product_name is read from each element.
	 */
	public void setLotteryItem(JSONArray jsonArray) {
		
		try {
			for (int i = 0; i <= jsonArray.length() - 1; i++) {
				JSONObject jb = jsonArray.getJSONObject(i);
				LotteryItem item = new LotteryItem();
				
				item.product_name = jb.getString("product_name");
				
				mLotteryItems.add(item);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<LotteryItem> getLotteryItem() {
		return mLotteryItems;
	}
}
