/*
 * Builds a request URL for one numbered server command, fetches it off the UI thread and reports
 * the parsed reply through a ServerTaskCallback. The constructor records the command and appends
 * its if_id, callers then add parameters with setValue, and execute must be given the callback as
 * its first argument. onPreExecute picks the domain from the command number and joins it with the
 * collected parameters, doInBackground fetches that URL through NetworkProcess, and onPostExecute
 * parses the text with a JSonParser built for the same command. A null context cancels the task
 * before any URL is built, and every callback is skipped once the task is cancelled.
 */
package com.cylarel.goAdfun.network.task;

import android.content.Context;
import android.os.AsyncTask;

import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.parser.JSonParser;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The AsyncTask parameter is the callback, progress is an Integer and the result is the raw
 * response text.
 */
public class ServerTask extends AsyncTask<ServerTaskCallback, Integer, String> {



	/**
	 * Query text built up as &key=value pairs, starting with if_id from the constructor; it is
	 * read once in onPreExecute, so values set after execute are not sent.
	 */
	StringBuffer mParameters;
	//인터페이스 구분
	private String mIfId;
	//서버 도메인
	private String mServerDomain;
	
	/**
	 * One of six domains picked in onPreExecute by the band the command number falls in; this one
	 * serves numbers below 201.
	 */
	public static final String SERVER_DOMAIN_DEFAULT = "http://www.ad-server.example/if/default2.aspx";
	
	public static final String SERVER_DOMAIN_MEMBER = "http://www.ad-server.example/if/member.aspx";
	public static final String SERVER_DOMAIN_BID = "http://www.ad-server.example/if/bidding.aspx";
	public static final String SERVER_DOMAIN_ADS = "http://www.ad-server.example/if/advertisement.aspx";
	public static final String SERVER_DOMAIN_STORE = "http://www.ad-server.example/if/store.aspx";
	public static final String SERVER_DOMAIN_GAME = "http://www.ad-server.example/if/game.aspx";
	
	
	//요청구분
	private int mRequestCmd = 0;
	//추가인자
	private int mPosition = 0;
	//추가인자
	private ArrayList<String> mSetStringValue = null;
	
	//요청URL
	private String mRequestURL = null;

	private Map<String, Object> mResultData = new HashMap<String, Object>();
	
	/**
	 * Stays null when the constructor gets null, and onPreExecute then cancels the task.
	 */
	private Context mContext;
	/**
	 * Set from the first execute argument in doInBackground and read on the UI thread by the
	 * result and progress handlers, which skip delivery while it is null.
	 */
	ServerTaskCallback mServerTaskCallback;
	
	/**
	 * Position keeps its default of 0 here; if_id is appended before any caller parameters, so it
	 * is always the first pair.
	 */
	public ServerTask(Context context,  int cmd) {
		mRequestCmd = cmd;
		if( context != null) {
			mContext = context;
		}
		
		mParameters = new StringBuffer();
		setConnectionURL(cmd);
	}
	
	
	/**
	 * Same as the two-argument form but keeps position, which onComplete passes back unchanged.
	 */
	public ServerTask(Context context,  int cmd, int position) {
		mRequestCmd = cmd;
		mPosition = position;
		if( context != null) {
			mContext = context;
		}
		
		mParameters = new StringBuffer();
		setConnectionURL(cmd);
	}
	
	/**
	 * Each call appends another encoded pair and never replaces an earlier one, so a repeated key
	 * is sent twice; for example setValue("nick", "a b") adds &nick=a+b.
	 */
	public void setValue(String Key, String Value) {
		mParameters.append("&"+encodeParameter(Key)+"="+encodeParameter(Value));
	}
	
	/**
	 * Returns null for null input; UTF-8 is always supported on the Java platform, so the checked
	 * exception is rethrown as an unchecked one rather than handled.
	 */
	private static String encodeParameter(String text) {
		if( text == null ) {
			return null;
		}
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Maps the command constant to the if_id text sent to the server; the text need not match the
	 * constant name, e.g. SDK_LOG_REQ sends sdk_log_out and NOTI_READ_REQ sends read_noti.
	 */
	private void setConnectionURL(int cmd) {
		switch(cmd) {
		case RequestCommand.REGISTRATION_REQ:
			mIfId = "registration"; //if_id : registration
			break;
			
		case RequestCommand.LOGIN_REQ:
			mIfId = "login"; //if_id : login
			break;
			
		case RequestCommand.UID_UPDATE_REQ:
			mIfId = "uid_update"; //if_id : uid_update
			break;
			
		case RequestCommand.EMAIL_CHECK_REQ:
			mIfId = "email_check"; //if_id : email_check
			break;
			
		case RequestCommand.ADD_INFO_REQ:
			mIfId = "add_info"; //if_id : add_info
			break;
			
		case RequestCommand.NICK_SEARCH_REQ:
			mIfId = "nick_search"; //if_id : nick_search
			break;
			
		case RequestCommand.USER_INFO_REQ:
			mIfId = "user_info"; //if_id : user_info
			break;
			
		case RequestCommand.CHANGE_PWD_REQ:
			mIfId = "change_pwd"; //if_id : change_pwd
			break;
			
		case RequestCommand.MEMBER_OUT_REQ:
			mIfId = "member_out"; //if_id : member_out
			break;
			
		case RequestCommand.NICK_CHECK_REQ:
			mIfId = "nick_check"; //if_id : nick_check
			break;
			
		case RequestCommand.APP_VER_REQ:
			mIfId = "app_ver"; //if_id : app_ver
			break;
			
		case RequestCommand.POINT_HIS_LIST_REQ:
			mIfId = "point_his_list"; //if_id : point_his_list
			break;
			
		case RequestCommand.POINT_INQUIRY_REQ:
			mIfId = "point_inquiry"; //if_id : point_inquiry
			break;
			
		case RequestCommand.TOKEN_SEND_REQ:
			mIfId = "token_send"; //if_id : token_send
			break;
			
		case RequestCommand.EVENT_CHECKIN_REQ:
			mIfId = "event_checkin"; //if_id : event_checkin
			break;
			
		case RequestCommand.EVENT_CHECKIN_CHECKED_REQ:
			mIfId = "event_checkin_checked"; //if_id : event_checkin_checked
			break;
			
		case RequestCommand.NEWS_LIST_REQ:
			mIfId = "news_list"; //if_id : news_list
			break;
			
		case RequestCommand.NEWS_CHECK_REQ:
			mIfId = "news_check"; //if_id : news_check
			break;
			
		case RequestCommand.NOTI_LIST_REQ:
			mIfId = "noti_list"; //if_id : noti_list
			break;
			
		case RequestCommand.NOTI_COUNT_REQ:
			mIfId = "noti_count"; //if_id : noti_count
			break;
			
		case RequestCommand.NOTI_READ_REQ:
			mIfId = "read_noti"; //if_id : read_noti
			break;
			
		case RequestCommand.RESET_PASSWORD_REQ:
			mIfId = "reset_password"; //if_id : reset_password
			break;
			
		case RequestCommand.PUSH_SET_REQ:
			mIfId = "push_set"; //if_id : push_set
			break;
			
		case RequestCommand.BID_LIST_REQ:
			mIfId = "bid_list"; //if_id : bid_list
			break;
			
		case RequestCommand.MY_BID_LIST_REQ:
			mIfId = "my_bid_list"; //if_id : my_bid_list
			break;
			
		case RequestCommand.BID_DETAIL_REQ:
			mIfId = "bid_detail"; //if_id : bid_detail
			break;
			
		case RequestCommand.BID_POST_REQ:
			mIfId = "bid_post"; //if_id : bid_post
			break;
			
		case RequestCommand.DELETE_POST_REQ:
			mIfId = "delete_post"; //if_id : delete_post
			break;
			
		case RequestCommand.BID_RESULT_LIST_REQ:
			mIfId = "bid_result_list"; //if_id : bid_result_list
			break;
			
		// Both bid post list commands share one if_id; they differ only in mRequestCmd, which
		// still chooses the domain and the parser.
		case RequestCommand.BID_POST_MY_LIST_REQ:
		case RequestCommand.BID_POST_ALL_LIST_REQ:
			mIfId = "bid_post_list"; //if_id : bid_post_list
			break;
			
		case RequestCommand.ADS_LIST_REQ:
			mIfId = "ads_list"; //if_id : ads_list
			break;
			
		case RequestCommand.SDK_DISPLAY_REQ:
			mIfId = "sdk_display"; //if_id : sdk_display
			break;
			
		case RequestCommand.ADS_DETAIL_REQ:
			mIfId = "ads_detail"; //if_id : ads_detail
			break;
			
		case RequestCommand.ADS_DETAIL_POINT_REQ:
			mIfId = "ads_detail_point"; //if_id : ads_detail_point
			break;
			
		case RequestCommand.ADS_VIEW_COMPLETE_REQ:
			mIfId = "ads_view_complete"; //if_id : ads_view_complete
			break;
			
		case RequestCommand.ADS_POST_REQ:
			mIfId = "ads_post"; //if_id : ads_post
			break;
			
		case RequestCommand.CMT_WRITE_REQ:
			mIfId = "cmt_write"; //if_id : cmt_write
			break;
			
		case RequestCommand.CMT_LIST_REQ:
			mIfId = "cmt_list"; //if_id : cmt_list
			break;
			
		case RequestCommand.SDK_EARN_POINT_REQ:
			mIfId = "sdk_earn_point"; //if_id : sdk_earn_point
			break;
			
		case RequestCommand.SDK_LOG_REQ:
			mIfId = "sdk_log_out"; //if_id : sdk_log_out
			break;
			
		case RequestCommand.STORE_LIST_REQ:
			mIfId = "store_list"; //if_id : store_list
			break;
			
		case RequestCommand.STORE_DETAIL_REQ:
			mIfId = "store_detail"; //if_id : store_detail
			break;
			
		case RequestCommand.STORE_CHECK_OUT_REQ:
			mIfId = "store_checkout"; //if_id : store_checkout
			break;
			
		case RequestCommand.SHOPPING_LIST_REQ:
			mIfId = "shopping_list"; //if_id : shopping_list
			break;
			
		case RequestCommand.SHOPPING_INFO_REQ:
			mIfId = "shopping_info"; //if_id : shopping_info
			break;
			
		case RequestCommand.LOTTERY_LIST_REQ:
			mIfId = "lottery_list"; //if_id : lottery_list
			break;
	
		case RequestCommand.LOTTERY_PLAY_REQ:
			mIfId = "lottery_play"; //if_id : lottery_play
			break;
			
		case RequestCommand.LOTTERY_RESULT_REQ:
			mIfId = "lottery_result"; //if_id : lottery_result
			break;
		
		default:
			break;
		}
		setValue("if_id", mIfId);
	}

	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		// The isCancelled checks in the handlers below then keep every callback from firing.
		if( mContext == null ) {
			ServerTask.this.cancel(true);
			return;
		}
		
		// 요청구분 번호 대역으로 서버 도메인을 고른다.
		if( mRequestCmd < 201) {
			mServerDomain = SERVER_DOMAIN_DEFAULT;
		} else if( mRequestCmd < 301) {
			mServerDomain = SERVER_DOMAIN_MEMBER; 
		} else if( mRequestCmd < 401) {
			mServerDomain = SERVER_DOMAIN_BID;
		} else if( mRequestCmd < 501) {
			mServerDomain = SERVER_DOMAIN_ADS;
		} else if( mRequestCmd < 601) {
			mServerDomain = SERVER_DOMAIN_STORE;
		}  else {
			// Commands from 601 up land here; each earlier test has an exclusive upper bound, e.g.
			// command 350 fails the 301 test, passes the 401 test and uses the bid domain.
			mServerDomain = SERVER_DOMAIN_GAME;
		} 
		
		// The collected parameters, beginning with the if_id pair, are appended directly after the
		// domain path.
		mRequestURL = String.format(mServerDomain + "%s", mParameters.toString());
		LogUtil.i("ReqURL =>\n" + mRequestURL);
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(ServerTaskCallback ... callback) {
		// execute must get at least one callback; only the first is kept, and a call with none
		// throws here on the worker thread.
		mServerTaskCallback = callback[0];

		NetworkProcess networkProcess = new NetworkProcess(mContext);
		// Runs on the worker thread; the returned text becomes the argument of onPostExecute.
		return networkProcess.requestURL(mRequestURL);
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String result) {
		LogUtil.i("mRequestCmd : "+ mRequestCmd);
		LogUtil.i("result =>\n "+ result);
		JSonParser parser = new JSonParser(mRequestCmd);
		// Because of the short-circuit order the parser only sees non-empty text; a null reply, an
		// empty one or a failed parse all go to onError with the raw text, which may be null.
		if( result == null || result.length() <= 0 || !parser.startParsing(result)) {
			
			if( mServerTaskCallback != null && (!isCancelled()) )
				mServerTaskCallback.onError(mRequestCmd, result);
			
			
			return;
		}
		
		// getData is the parser's typed response for this command, and onComplete receives it
		// together with the stored position.
		setComplete(mRequestCmd, parser.getData());
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(Integer ... values) {
		// Only the first progress value is forwarded.
		if( mServerTaskCallback != null && (!isCancelled()) )
		mServerTaskCallback.onProgress(values[0]);
	}
	
	private void setComplete(int cmd, BasicResponse result) {
		if( mServerTaskCallback != null && (!isCancelled()) )
			mServerTaskCallback.onComplete(cmd, mPosition, result);
	}
}
