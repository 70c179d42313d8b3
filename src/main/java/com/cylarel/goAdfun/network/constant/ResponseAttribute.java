/*
 * Holds the field names read from server responses as compile-time string constants, so parsing
 * code looks up each field through one shared spelling. Several names repeat text from
 * RequestAttribute, such as user_id, message, token and ads_id, while others differ only slightly
 * from the request keys.
 */
package com.cylarel.goAdfun.network.constant;

/**
 * Spellings must match the response keys exactly. thum_url lacks the b of the request key
 * thumb_url, and IMAGE_TYPE and IMG_TYPE are two different keys, image_type and img_type.
 */
public class ResponseAttribute {
public static final String USER_ID = "user_id";
public static final String NICK_NAME = "nick_name";
public static final String THUM_URL = "thum_url";
public static final String MESSAGE = "message";
public static final String RESULT = "result";
public static final String ADS_ID = "ads_id";
public static final String ADS_TYPE = "ads_type";
public static final String TYPE = "type";
public static final String EXP_DATE = "exp_date";
public static final String TITLE = "title";
public static final String CATEGORY = "category";
public static final String SDK_NAME1 = "sdk_name1";
public static final String TOKEN = "token";
/**
 * token1 and token2 are keys separate from token, so a lookup by TOKEN will not find either
 * suffixed field.
 */
public static final String TOKEN1 = "token1";
public static final String TOKEN_AMOUNT = "token_amount";
public static final String COMMENT = "comment";
public static final String ITEM_INFO = "item_info";
public static final String SDK_NAME2 = "sdk_name2";
public static final String TOKEN2 = "token2";
public static final String BID_ID = "bid_id";
public static final String STATUS = "status";
public static final String IMAGE_TYPE = "image_type";
public static final String IMG_URL = "img_url";
public static final String IMG_NAME = "img_name";
public static final String IMG_TYPE = "img_type";
public static final String HOOKUP_AD = "hookup_ad";
public static final String SEQ = "seq";
public static final String ADR_NAME = "adr_name";
public static final String BID_NO = "bid_no";
public static final String ADR_THUM_URL = "adr_thum_url";
public static final String WIN_PRICE = "win_price";
public static final String PRIZE = "prize";
public static final String PRIZE_URL = "prize_url";
public static final String REG_DATE = "reg_date";
public static final String ITEM = "item";
public static final String SUM_TYPE = "sum_type";
public static final String SUM_CNT = "sum_cnt";
public static final String STOCK_CNT = "stock_cnt";
public static final String ITEM_ID = "item_id";
public static final String DESTINATION = "destination";
public static final String SHOPPING_INFO = "shopping_info";
public static final String POST_TOKEN = "post_token";
public static final String SDK_SEQ = "sdk_seq";
public static final String MAX_TOKEN = "max_token";
/**
 * SOLDOUT_YN, ENTER_FEE_YN and READ_YN are keys ending in _yn. The class fixes only the key names,
 * so each caller decides how to read their values.
 */
public static final String SOLDOUT_YN = "soldout_yn";
public static final String PROGRESS = "progress";
public static final String ENTER_FEE_YN = "enter_fee_yn";
public static final String BID_CONDITION = "bid_condition";
public static final String DESC = "desc";
public static final String THUM_URL1 = "thum_url1";
public static final String THUM_URL2 = "thum_url2";
/**
 * RESPONSE and RESULT are distinct keys, response and result, so a caller must use whichever one
 * the reply actually carries.
 */
public static final String RESPONSE = "response";
public static final String PRODUCT_NAME = "product_name";
public static final String RANK = "rank";
public static final String ENTER_TOKEN = "enter_token";
public static final String START_DATE = "start_date";
public static final String DUE_DATE = "due_date";
public static final String CONTENT = "content";

	public static final String NEWS_ID = "news_id";
	public static final String READ_YN = "read_yn";
public static final String SHOPPING_ID = "shopping_id";
public static final String NOTI_ID = "noti_id";
public static final String NOTI_IMG_URL = "noti_img_url";
public static final String END_DATE = "end_date";
	public static final String MAX_AD_RUNTIME1 = "max_ad_runtime1";
	public static final String MAX_AD_RUNTIME2 = "max_ad_runtime2";
public static final String SENDER_ID = "sender_id";
public static final String SENDER_NICK = "sender_nick";
public static final String SENDER_THUM = "sender_thum";
public static final String USER_THUM = "user_thum";
}
