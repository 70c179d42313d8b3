package com.cylarel.goAdfun.network.parser;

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

	private int mReqCmdId;
	private BasicResponse mDataSet;

	
	public JSonParser(int requestCmdID) {
		mReqCmdId = requestCmdID;
		
		initData(requestCmdID);
	}

	/** Returns false when the reply is not a "response" object this command's data set can hold. */
	public boolean startParsing(String responseData) {

		try {
			// response 구분
			JSONObject json = new JSONObject(responseData);
			JSONObject responseObject = json.getJSONObject("response");
			LogUtil.d("responseData.length()" + responseObject.length());
			Iterator<String> keys = responseObject.keys(); 
			
			while (keys.hasNext()) {

				String key = keys.next();
				LogUtil.d("key : " + key);
				if (responseObject.get(key) instanceof JSONArray) {
					LogUtil.d("instanceof JSONArray");
					// Is JSONArray ListResponse or View Update Response
					setDataList(responseObject.getJSONArray(key),key);
				} else {
					LogUtil.d("responseData.getString(key) : " + responseObject.getString(key));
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
		
		switch (requestCmdID) {
		case 201:
			mDataSet = new RegistrationResponse();
			break;
		case 202:
			mDataSet = new LoginResponse();
			break;
		
		case 203:
		case 204:
		case 205:
			mDataSet = new CommonResponse();
			break;
			
		case 206:
			mDataSet = new NickSearchResponse();
			break;
			
		case 207:
			mDataSet = new UserInfoResponse();
			break;
			
		case 208:
			mDataSet = new CommonResponse();
			break;
			
		case 209:
			mDataSet = new CommonResponse();
			break;
			
		case 210:
			mDataSet = new NickCheckResponse();
			break;
			
		case 211:
			mDataSet = new AppVerResponse();
			break;
			
		case 212:
			mDataSet = new TotalTokenResponse();
			break;
			
		case 213:
			mDataSet = new TokenInquiryResponse();
			break;
			
		case 214:
			mDataSet = new TokenResponse();
			break;
		case 215:
			mDataSet = new CheckInResponse();
			break;
		case 216:
			mDataSet = new CheckedResponse();
			break;
		case 217:
			mDataSet = new CommonResponse();
			break;
		case 218:
			mDataSet = new CommonResponse();
			break;
		case 219:
			mDataSet = new CommonResponse();
			break;
		case 220:
			mDataSet = new NotiReadResponse();
			break;
		case 221:
		case 222:
		case 223:
			mDataSet = new CommonResponse();
			break;
			
		case 301:
			mDataSet = new CommonArrayListResponse();
			break;
			
		case 302:
			mDataSet = new CommonResponse();
			break;
			
		case 303:
			mDataSet = new BidDetailResponse();
			break;
			
		case 304:
			mDataSet = new TokenResponse();
			break;
			
		case 305:
			mDataSet = new CommonResponse();
			break;
			
		case 306:
			mDataSet = new CommonArrayListResponse();
			break;
			
		case 307:
		case 308:
			mDataSet = new CommonArrayListResponse();
			break;
			
		case 401:
			mDataSet = new CommonArrayListResponse();
			break;
		case 402:
			mDataSet = new CommonArrayListResponse();
			break;
		case 403:
			mDataSet = new AdsDetailResponse();
			break;
		case 404:
			mDataSet = new CommonResponse();
			break;
		case 405:
			mDataSet = new ViewCompleteResponse();
			break;
		case 406:
		case 407:
			mDataSet = new CommonResponse();
			break;
		case 408:
			mDataSet = new CommonArrayListResponse();
			break;
		case 409:
			mDataSet = new SdkEarnResponse();
			break;
		case 410:
			mDataSet = new CommonResponse();
			break;
			
		case 501:
		case 502:
		case 503:
		case 504:
		case 505:
			mDataSet = new CommonResponse();
			break;
			
		case 601:
			mDataSet = new LotteryListResponse();
			break;
			
		case 602:
			mDataSet = new LotteryPlayResponse();
			break;
			
		case 603:
			mDataSet = new CommonResponse();
			break;

		case 901:
			mDataSet = new CommonResponse();
			break;
			
		default:
			break;
		}
	}

	public void setDataList(JSONArray itemJArray, String jKey) {
		
		switch (mReqCmdId) {
		
		case 217:
			mDataSet.setNewsListItem(itemJArray);
			break;
		case 219:
			mDataSet.setNotiListItem(itemJArray);
			break;
		case 212:
			mDataSet.setTokenHistoryItem(itemJArray);
			break;
		case 301:
			mDataSet.setBidListItem(itemJArray);
			break;
		case 303:
			mDataSet.setBidDetailItem(itemJArray);
			break;
		case 306:
			mDataSet.setWinnerItems(itemJArray);
			break;
		case 401:
			mDataSet.setAdsListItem(itemJArray);
			break;
		case 402:
			mDataSet.setAdsListItem(itemJArray);
			break;
		case 403:
			mDataSet.setBidDetailItem(itemJArray);
			break;
		case 408:
			mDataSet.setCommentListItem(itemJArray);
			break;
			
		case 307:
		case 308:
			mDataSet.setBidPostListItem(itemJArray);
			break;
			
		case 501:
			mDataSet.setStoreListItem(itemJArray);
			break;
			
		case 504:
			mDataSet.setShopListItem(itemJArray);
			break;
			
		case 601:
			mDataSet.setLotteryItem(itemJArray);
			break;
		}
	}

	public BasicResponse getData() {
		return mDataSet;
	}
}
