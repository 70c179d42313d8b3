/*
 * Names each server operation twice: a *_CMD string holding the command text and a *_REQ integer
 * code, matched by the shared prefix of their names. The codes fall in groups by hundreds: 201 to
 * 223, 301 to 308, 401 to 410, 501 to 505, 601 to 603, and 901 alone. Every code in the class is
 * distinct. As static final primitives and string literals, the values are copied into callers at
 * compile time.
 */
package com.cylarel.goAdfun.network.constant;

/**
 * Pairs are not always declared side by side. For example, SHOPPING_INFO_CMD and its 505 code are
 * separated by the checkout pair, so match them by name prefix, not by position.
 */
public class RequestCommand {
public static final String REGISTRATION_CMD = "registration";
public static final int REGISTRATION_REQ = 201;
public static final String LOGIN_CMD = "login";
public static final int LOGIN_REQ = 202;
public static final String UID_UPDATE_CMD = "uid_update";
public static final int UID_UPDATE_REQ = 203;
public static final String ADD_INFO_CMD = "add_info";
public static final int ADD_INFO_REQ = 205;
public static final String EMAIL_CHECK_CMD = "email_check";
public static final int EMAIL_CHECK_REQ = 204;
public static final String NICK_SEARCH_CMD = "nick_search";
public static final int NICK_SEARCH_REQ = 206;
public static final String USER_INFO_CMD = "user_info";
public static final int USER_INFO_REQ = 207;
public static final String POINT_HIS_LIST_CMD = "point_his_list";
public static final int POINT_HIS_LIST_REQ = 212;
public static final String POINT_INQUIRY_CMD = "point_inquiry";
public static final int POINT_INQUIRY_REQ = 213;
public static final String ADS_LIST_CMD = "ads_list";
public static final int ADS_LIST_REQ = 401;
public static final String SDK_DISPLAY_CMD = "sdk_display";
public static final int SDK_DISPLAY_REQ = 402;
public static final String ADS_DETAIL_CMD = "ads_detail";
public static final int ADS_DETAIL_REQ = 403;
public static final String LOTTERY_LIST_CMD = "lottery_list";
public static final int LOTTERY_LIST_REQ = 601;
public static final String BID_POST_CMD = "bid_post";
public static final int BID_POST_REQ = 304;
public static final String TOKEN_SEND_CMD = "token_send";
public static final int TOKEN_SEND_REQ = 214;
public static final String CHANGE_PWD_CMD = "change_pwd";
public static final int CHANGE_PWD_REQ = 208;
public static final String ADS_POST_CMD = "ads_post";
public static final int ADS_POST_REQ = 406;
/**
 * bid_post_list has no *_REQ partner with the same prefix. BID_POST_MY_LIST_REQ (307) and
 * BID_POST_ALL_LIST_REQ (308) have no string of their own, so code that maps strings to codes
 * cannot assume a one-to-one pairing.
 */
public static final String BID_POST_LIST_CMD = "bid_post_list";
public static final String BID_LIST_CMD = "bid_list";
public static final int BID_LIST_REQ = 301;
public static final String MY_BID_LIST_CMD = "my_bid_list";
public static final int MY_BID_LIST_REQ = 302;
public static final String BID_RESULT_LIST_CMD = "bid_result_list";
public static final int BID_RESULT_LIST_REQ = 306;
public static final String DELETE_POST_CMD = "delete_post";
public static final int DELETE_POST_REQ = 305;
public static final String LOTTERY_PLAY_CMD = "lottery_play";
public static final int LOTTERY_PLAY_REQ = 602;
public static final String LOTTERY_RESULT_CMD = "lottery_result";
public static final int LOTTERY_RESULT_REQ = 603;
public static final String SHOPPING_LIST_CMD = "shopping_list";
public static final int SHOPPING_LIST_REQ = 504;
public static final String MEMBER_OUT_CMD = "member_out";
public static final int MEMBER_OUT_REQ = 209;
public static final String SHOPPING_INFO_CMD = "shopping_info";
public static final String STORE_CHECK_OUT_CMD = "store_checkout";
public static final int STORE_CHECK_OUT_REQ = 503;
public static final int SHOPPING_INFO_REQ = 505;
public static final String APP_VER_CMD = "app_ver";
public static final int APP_VER_REQ = 211;
public static final String BID_DETAIL_CMD = "bid_detail";
public static final int BID_DETAIL_REQ = 303;
public static final String ADS_DETAIL_POINT_CMD = "ads_detail_point";
public static final int ADS_DETAIL_POINT_REQ = 404;
public static final String ADS_VIEW_COMPLETE_CMD = "ads_view_complete";
public static final int ADS_VIEW_COMPLETE_REQ = 405;
public static final String CMT_LIST_CMD = "cmt_list";
public static final int CMT_LIST_REQ = 408;
public static final String CMT_WRITE_CMD = "cmt_write";
public static final int CMT_WRITE_REQ = 407;
public static final String STORE_LIST_CMD = "store_list";
public static final int STORE_LIST_REQ = 501;
public static final int BID_POST_MY_LIST_REQ = 307;
public static final int BID_POST_ALL_LIST_REQ = 308;
public static final String STORE_DETAIL_CMD = "store_detail";
public static final int STORE_DETAIL_REQ = 502;
public static final String SDK_EARN_POINT_CMD = "sdk_earn_point";
public static final int SDK_EARN_POINT_REQ = 409;
/**
 * The command text is sdk_log_out although the constant is named SDK_LOG, so checking traffic for
 * this command means searching for the value.
 */
public static final String SDK_LOG_CMD = "sdk_log_out";
public static final int SDK_LOG_REQ = 410;
public static final String NOTI_COUNT_CMD = "noti_count";
public static final int NOTI_COUNT_REQ = 220;
public static final String NOTI_LIST_CMD = "noti_list";
public static final int NOTI_LIST_REQ = 219;
public static final String NEWS_CHECK_CMD = "news_check";
public static final int NEWS_CHECK_REQ = 218;
public static final String NEWS_LIST_CMD = "news_list";
public static final int NEWS_LIST_REQ = 217;
public static final String NICK_CHECK_CMD = "nick_check";
public static final int NICK_CHECK_REQ = 210;
public static final String PUSH_SET_CMD = "push_set";
public static final String RESET_PASSWORD_CMD = "reset_password";
public static final int RESET_PASSWORD_REQ = 222;
public static final int PUSH_SET_REQ = 223;
public static final String EVENT_CHECKIN_CHECKED_CMD = "event_checkin_checked";
public static final int EVENT_CHECKIN_CHECKED_REQ = 216;
public static final String EVENT_CHECKIN_CMD = "event_checkin";
/**
 * Its text is the bare word upload, and its code 901 lies outside every other group of codes.
 */
public static final String PROFILE_UPLOAD_CMD = "upload";
/**
 * The text order is read_noti, the reverse of the noti_count and noti_list pattern used by the
 * neighbouring commands.
 */
public static final String NOTI_READ_CMD = "read_noti";
public static final int EVENT_CHECKIN_REQ = 215;

public static final int PROFILE_UPLOAD_REQ = 901;
public static final int NOTI_READ_REQ = 221;
}
