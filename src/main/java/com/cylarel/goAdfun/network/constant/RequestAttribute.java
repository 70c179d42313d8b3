/*
 * Holds the parameter names sent with requests as compile-time string constants, so callers use
 * one shared spelling for each key. Each value is a constant expression, so Java copies it into
 * every class that reads it, and a changed value reaches callers only once they are recompiled.
 */
package com.cylarel.goAdfun.network.constant;

/**
 * Several keys share their text with ResponseAttribute (user_id, message, token, ads_id), but
 * thumb_url here is spelled differently from thum_url there, so the two sets are not
 * interchangeable.
 */
public class RequestAttribute {
public static final String EMAIL = "email";
public static final String PASSWD = "passwd";
public static final String NAME = "name";
public static final String NICKNAME = "nick_name";
public static final String FIRST_NAME = "fname";
public static final String LAST_NAME = "lname";
public static final String TYPE = "type";
public static final String REF_INFO = "ref_info";
public static final String IF_ID = "if_id";
public static final String TOKEN = "token";
/**
 * The key text is serialno, which does not follow the constant name, so searching request bodies
 * for this field needs the value, not the name.
 */
public static final String DEVICE_ID = "serialno";
public static final String OS_TYPE = "os_type";
public static final String USER_ID = "user_id";
public static final String POST_TOKEN = "post_token";
public static final String MESSAGE = "message";

public static final String ADDRESS = "address";
public static final String RECEIVE_EMAIL = "rcv_email";
public static final String PAGE_NO = "page_no";
public static final String PAGE_SIZE = "page_size";
public static final String OLD_PASSWORD = "old_pwd";
public static final String NEW_PASSWORD = "new_pwd";
public static final String FB_UID = "facebook_uid";
/**
 * Sent as uid, which differs from the noti_id key that ResponseAttribute uses, so a value read
 * under one key must be sent back under the other.
 */
public static final String NOTIFICATION_ID = "uid";
public static final String CONTENTS_ID = "contents_id";
public static final String BID_ID = "bid_id";
public static final String DEST = "dest";
public static final String INTEREST = "interest";
public static final String GENDER = "gender";
public static final String CITY = "city";
public static final String STATE = "state";
public static final String COMMENT_TYPE = "comment_type";
public static final String BIRTH_DATE = "birth_dt";
public static final String ITEM_IDX = "item_idx";
public static final String PLAY_ID = "play_id";
public static final String SDK_ID = "sdk_id";
public static final String SDK_LOG_TAG_AD_CATEGORY = "ad_category";
public static final String USER_FILE = "userfile";
public static final String ZIPCODE = "zipcode";
public static final String LOTTERY_ID = "lottery_id";
public static final String ORDER_NO = "order_no";
public static final String SHIP_DATE = "ship_date";
public static final String LOTTERY_ITEM_ID = "lottery_item_id";
public static final String STORE_ITEM_ID = "store_item_id";
public static final String SHOPPING_ID = "shopping_id";
public static final String ADS_ID = "ads_id";
public static final String THUMB_URL = "thumb_url";
public static final String CATEGORY = "category";
public static final String UPLOAD_FILE = "uploadfile";
	public static final String OUT_DATE = "out_date";
public static final String COMMENT = "comment";
public static final String EVENT_ID = "event_id";
public static final String TIME_STAMP = "timestamp";
public static final String VER_INFO = "ver_info";
public static final String ALLOW = "allow";
/**
 * The wire text is ssid, which does not follow the constant name.
 */
public static final String SECURITY_CODE = "ssid";
public static final String STEP_IDX = "step_idx";
public static final String STEP_PLAY_IDX = "step_play_idx";
}
