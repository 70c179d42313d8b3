/*
 * Receives a ServerTask's progress, its parsed response with command and position, or its raw text
 * on error.
 */
package com.cylarel.goAdfun.network.task;

import com.cylarel.goAdfun.network.vo.response.BasicResponse;

public  interface ServerTaskCallback {
	public void onProgress(Integer values); 
	public void onComplete(int cmd, int Position, BasicResponse result);
	public void onError(int cmd, String result);
}
