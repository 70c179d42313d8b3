/*
 * Converts a server reply of the form {"response":{...}} into the BasicResponse subclass chosen by
 * the request command. The constructor stores the command id and calls initData, which picks the
 * data set. startParsing then walks the "response" object, handing each array field to
 * setDataList, which routes it to a list setter by the same command id, and every other field to
 * setValue as a string. getData returns the filled data set, so its contents are meaningful only
 * after startParsing has returned true.
 */
package com.cylarel.goAdfun.network.parser;

import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.vo.response.AdsDetailResponse;
import com.cylarel.goAdfun.network.vo.response.AppVerResponse;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.BidDetailResponse;
import com.cylarel.goAdfun.network.vo.response.CheckInResponse;
import com.cylarel.goAdfun.network.vo.response.CheckedResponse;
import com.cylarel.goAdfun.network.vo.response.CommonArrayListResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.network.vo.response.LoginResponse;
import com.cylarel.goAdfun.network.vo.response.LotteryListResponse;
import com.cylarel.goAdfun.network.vo.response.LotteryPlayResponse;
import com.cylarel.goAdfun.network.vo.response.NickCheckResponse;
import com.cylarel.goAdfun.network.vo.response.NickSearchResponse;
import com.cylarel.goAdfun.network.vo.response.NotiReadResponse;
import com.cylarel.goAdfun.network.vo.response.RegistrationResponse;
import com.cylarel.goAdfun.network.vo.response.SdkEarnResponse;
import com.cylarel.goAdfun.network.vo.response.TokenInquiryResponse;
import com.cylarel.goAdfun.network.vo.response.TokenResponse;
import com.cylarel.goAdfun.network.vo.response.TotalTokenResponse;
import com.cylarel.goAdfun.network.vo.response.UserInfoResponse;
import com.cylarel.goAdfun.network.vo.response.ViewCompleteResponse;
import com.cylarel.goAdfun.util.LogUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONParser.java : {"response":{"pairName":"pairValue", "...."}} Parse
 */

public class JSonParser {

	/**
	 * Fixed at construction; setDataList switches on it, so it always matches the command that
	 * initData used to pick the data set.
	 */
	private int mReqCmdId;
	/**
	 * Created by initData; stays null for command ids that have no case there.
	 */
	private BasicResponse mDataSet;

	
	public JSonParser(int requestCmdID) {
		mReqCmdId = requestCmdID;
		
		// Has to run before startParsing, because setValue and the list setters are called on the
		// object it creates.
		initData(requestCmdID);
	}

	/** Returns false when the reply is not a "response" object this command's data set can hold. */
	public boolean startParsing(String responseData) {

		// Any failure, whether malformed text, a missing "response" key or a call on a null data
		// set, is caught and turns into false; fields stored before the failure remain in the data
		// set.
		try {
			// response 구분
			JSONObject json = new JSONObject(responseData);
			JSONObject responseObject = json.getJSONObject("response");
			LogUtil.d("responseData.length()" + responseObject.length());
			Iterator<String> keys = responseObject.keys(); 
			
			while (keys.hasNext()) {

				String key = keys.next();
				LogUtil.d("key : " + key);
				// Only array-valued fields go to setDataList, where the setter is chosen by
				// command id rather than by the field name; nested objects and all scalars fall to
				// the else branch.
				if (responseObject.get(key) instanceof JSONArray) {
					LogUtil.d("instanceof JSONArray");
					// Is JSONArray ListResponse or View Update Response
					setDataList(responseObject.getJSONArray(key),key);
				} else {
					LogUtil.d("responseData.getString(key) : " + responseObject.getString(key));
					// Values reach setValue as text, so a JSON number 200 is stored as "200" and a
					// nested object as its JSON string.
					mDataSet.setValue(key, responseObject.getString(key));

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void initData(int requestCmdID) {
		
		// Several commands share CommonResponse or CommonArrayListResponse. An id with no case
		// leaves mDataSet as it was, which after the constructor means null, so startParsing
		// returns false as soon as the reply contains a field.
		switch (requestCmdID) {
		case RequestCommand.REGISTRATION_REQ:
			mDataSet = new RegistrationResponse();
			break;
		case RequestCommand.LOGIN_REQ:
			mDataSet = new LoginResponse();
			break;
		
		case RequestCommand.UID_UPDATE_REQ:
		case RequestCommand.EMAIL_CHECK_REQ:
		case RequestCommand.ADD_INFO_REQ:
			mDataSet = new CommonResponse();
			break;
			
		case RequestCommand.NICK_SEARCH_REQ:
			mDataSet = new NickSearchResponse();
			break;
			
		case RequestCommand.USER_INFO_REQ:
			mDataSet = new UserInfoResponse();
			break;
			
		case RequestCommand.CHANGE_PWD_REQ:
			mDataSet = new CommonResponse();
			break;
			
		case RequestCommand.MEMBER_OUT_REQ:
			mDataSet = new CommonResponse();
			break;
			
		case RequestCommand.NICK_CHECK_REQ:
			mDataSet = new NickCheckResponse();
			break;
			
		case RequestCommand.APP_VER_REQ:
			mDataSet = new AppVerResponse();
			break;
			
		case RequestCommand.POINT_HIS_LIST_REQ:
			mDataSet = new TotalTokenResponse();
			break;
			
		case RequestCommand.POINT_INQUIRY_REQ:
			mDataSet = new TokenInquiryResponse();
			break;
			
		case RequestCommand.TOKEN_SEND_REQ:
			mDataSet = new TokenResponse();
			break;
		case RequestCommand.EVENT_CHECKIN_REQ:
			mDataSet = new CheckInResponse();
			break;
		case RequestCommand.EVENT_CHECKIN_CHECKED_REQ:
			mDataSet = new CheckedResponse();
			break;
		case RequestCommand.NEWS_LIST_REQ:
			mDataSet = new CommonResponse();
			break;
		case RequestCommand.NEWS_CHECK_REQ:
			mDataSet = new CommonResponse();
			break;
		case RequestCommand.NOTI_LIST_REQ:
			mDataSet = new CommonResponse();
			break;
		case RequestCommand.NOTI_COUNT_REQ:
			mDataSet = new NotiReadResponse();
			break;
		case RequestCommand.NOTI_READ_REQ:
		case RequestCommand.RESET_PASSWORD_REQ:
		case RequestCommand.PUSH_SET_REQ:
			mDataSet = new CommonResponse();
			break;
			
		// A command whose reply carries a list needs a case both here and in setDataList;
		// otherwise its array is either dropped or sent to a null data set.
		case RequestCommand.BID_LIST_REQ:
			mDataSet = new CommonArrayListResponse();
			break;
			
		case RequestCommand.MY_BID_LIST_REQ:
			mDataSet = new CommonResponse();
			break;
			
		case RequestCommand.BID_DETAIL_REQ:
			mDataSet = new BidDetailResponse();
			break;
			
		case RequestCommand.BID_POST_REQ:
			mDataSet = new TokenResponse();
			break;
			
		case RequestCommand.DELETE_POST_REQ:
			mDataSet = new CommonResponse();
			break;
			
		case RequestCommand.BID_RESULT_LIST_REQ:
			mDataSet = new CommonArrayListResponse();
			break;
			
		case RequestCommand.BID_POST_MY_LIST_REQ:
		case RequestCommand.BID_POST_ALL_LIST_REQ:
			mDataSet = new CommonArrayListResponse();
			break;
			
		case RequestCommand.ADS_LIST_REQ:
			mDataSet = new CommonArrayListResponse();
			break;
		case RequestCommand.SDK_DISPLAY_REQ:
			mDataSet = new CommonArrayListResponse();
			break;
		case RequestCommand.ADS_DETAIL_REQ:
			mDataSet = new AdsDetailResponse();
			break;
		case RequestCommand.ADS_DETAIL_POINT_REQ:
			mDataSet = new CommonResponse();
			break;
		case RequestCommand.ADS_VIEW_COMPLETE_REQ:
			mDataSet = new ViewCompleteResponse();
			break;
		case RequestCommand.ADS_POST_REQ:
		case RequestCommand.CMT_WRITE_REQ:
			mDataSet = new CommonResponse();
			break;
		case RequestCommand.CMT_LIST_REQ:
			mDataSet = new CommonArrayListResponse();
			break;
		case RequestCommand.SDK_EARN_POINT_REQ:
			mDataSet = new SdkEarnResponse();
			break;
		case RequestCommand.SDK_LOG_REQ:
			mDataSet = new CommonResponse();
			break;
			
		case RequestCommand.STORE_LIST_REQ:
		case RequestCommand.STORE_DETAIL_REQ:
		case RequestCommand.STORE_CHECK_OUT_REQ:
		case RequestCommand.SHOPPING_LIST_REQ:
		case RequestCommand.SHOPPING_INFO_REQ:
			mDataSet = new CommonResponse();
			break;
			
		case RequestCommand.LOTTERY_LIST_REQ:
			mDataSet = new LotteryListResponse();
			break;
			
		case RequestCommand.LOTTERY_PLAY_REQ:
			mDataSet = new LotteryPlayResponse();
			break;
			
		case RequestCommand.LOTTERY_RESULT_REQ:
			mDataSet = new CommonResponse();
			break;

		case RequestCommand.PROFILE_UPLOAD_REQ:
			mDataSet = new CommonResponse();
			break;
			
		default:
			break;
		}
	}

	public void setDataList(JSONArray itemJArray, String jKey) {
		
		// Arrays for commands with no case here are dropped: an array in a MY_BID_LIST_REQ reply
		// is ignored while its scalar fields are still stored. ADS_DETAIL_REQ reuses
		// setBidDetailItem, and SDK_DISPLAY_REQ shares setAdsListItem with ADS_LIST_REQ.
		switch (mReqCmdId) {
		
		case RequestCommand.NEWS_LIST_REQ:
			mDataSet.setNewsListItem(itemJArray);
			break;
		case RequestCommand.NOTI_LIST_REQ:
			mDataSet.setNotiListItem(itemJArray);
			break;
		case RequestCommand.POINT_HIS_LIST_REQ:
			mDataSet.setTokenHistoryItem(itemJArray);
			break;
		case RequestCommand.BID_LIST_REQ:
			mDataSet.setBidListItem(itemJArray);
			break;
		case RequestCommand.BID_DETAIL_REQ:
			mDataSet.setBidDetailItem(itemJArray);
			break;
		case RequestCommand.BID_RESULT_LIST_REQ:
			mDataSet.setWinnerItems(itemJArray);
			break;
		case RequestCommand.ADS_LIST_REQ:
			mDataSet.setAdsListItem(itemJArray);
			break;
		case RequestCommand.SDK_DISPLAY_REQ:
			mDataSet.setAdsListItem(itemJArray);
			break;
		case RequestCommand.ADS_DETAIL_REQ:
			mDataSet.setBidDetailItem(itemJArray);
			break;
		case RequestCommand.CMT_LIST_REQ:
			mDataSet.setCommentListItem(itemJArray);
			break;
			
		case RequestCommand.BID_POST_MY_LIST_REQ:
		case RequestCommand.BID_POST_ALL_LIST_REQ:
			mDataSet.setBidPostListItem(itemJArray);
			break;
			
		case RequestCommand.STORE_LIST_REQ:
			mDataSet.setStoreListItem(itemJArray);
			break;
			
		case RequestCommand.SHOPPING_LIST_REQ:
			mDataSet.setShopListItem(itemJArray);
			break;
			
		case RequestCommand.LOTTERY_LIST_REQ:
			mDataSet.setLotteryItem(itemJArray);
			break;
		}
	}

	/**
	 * Returns the object startParsing filled, or null for commands that initData does not handle.
	 */
	public BasicResponse getData() {
		return mDataSet;
	}
}
