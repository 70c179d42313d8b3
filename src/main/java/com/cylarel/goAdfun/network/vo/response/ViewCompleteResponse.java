package com.cylarel.goAdfun.network.vo.response;

/**
 * Reply to ads_view_complete (405): result and message, like CommonResponse.
 */
public class ViewCompleteResponse extends CommonResponse {
}
