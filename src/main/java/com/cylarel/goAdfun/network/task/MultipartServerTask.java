/*
 * Sends a multipart POST to a fixed upload endpoint on a background thread and reports the parsed
 * reply to a ServerTaskCallback. Callers add text and file parts with setValue and setFile before
 * execute, because the body is built once in doInBackground. onPreExecute appends the "if_id"
 * part, doInBackground posts and returns the body, and onPostExecute parses it with JSonParser for
 * the same command id.
 */
package com.cylarel.goAdfun.network.task;

import android.content.Context;
import android.os.AsyncTask;

import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.parser.JSonParser;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MultipartServerTask extends AsyncTask<ServerTaskCallback, Integer, String> {
    public static final String SERVER_DOMAIN = "http://www.adserver.example/UploadFile.aspx";
    private int mRequestReq = 0;
    /**
     * Passed back unchanged through onComplete; 0 when the two-argument constructor is used.
     */
    private int mPosition = 0;
    private String mRequestCmd = "";
    private Context mContext = null;
    private String mRequestURL = null;
    /**
     * Collects parts from setValue, setFile and setRequestCmd; it is built into the request entity
     * in doInBackground, so parts added after that are not sent.
     */
    private MultipartEntityBuilder mBuilder = MultipartEntityBuilder.create();


    private Map<String, Object> mResultData = new HashMap<String, Object>();


    private ArrayList<String> mSetStringValue = null;

    ServerTaskCallback mServerTaskCallback;

    public MultipartServerTask(Context context, int reqCmd) {
        mRequestReq = reqCmd;
        if (context != null) {
            mContext = context;
        }
        mBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

    }

    public MultipartServerTask(Context context, int reqCmd, int position) {
        mRequestReq = reqCmd;
        mPosition = position;
        if (context != null) {
            mContext = context;
        }
        mBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    }

    public void setValue(String key, String value){
        mBuilder.addTextBody(key, value);
    }

    public void setFile(String key, String filename){
        File file = new File(filename);
        // The file's bytes are read when the request body is written, not here, so the path must
        // still be readable when the task runs.
        mBuilder.addBinaryBody(key, file);
    }


    @Override
    protected void onPreExecute() {
        // Without a context the task cancels itself; AsyncTask then calls onCancelled instead of
        // onPostExecute, so neither onComplete nor onError fires.
        if (mContext == null) {
            cancel(true);
            return;
        }

        setRequestCmd(mRequestReq);
        mRequestURL = SERVER_DOMAIN;

        LogUtil.i("ReqURL =>\n" + mRequestURL);
        LogUtil.i("ReqURL =>\n" + mRequestURL);
    }

    @Override
    protected String doInBackground(ServerTaskCallback... params) {
        // execute must be given at least one callback; only the first is used, and it is stored
        // for the UI-thread methods below.
        mServerTaskCallback = params[0];

        String resBody = "";

        try {
            HttpEntity entity = mBuilder.build();
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(mRequestURL);
            post.setEntity(entity);

            // 결과 전달 받음
            HttpResponse httpResponse = client.execute(post);
            HttpEntity resEntity = httpResponse.getEntity();
            // Only a 200 status yields a body; any other status or an exception leaves the empty
            // string, which onPostExecute then reports through onError.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                resBody = EntityUtils.toString(resEntity);
            }
            LogUtil.i("result : " +resBody);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resBody;
    }

    @Override
    protected void onPostExecute(String result){

        LogUtil.i("mRequestCmd : " + mRequestCmd);
        LogUtil.i("result =>\n " + result);
        JSonParser sParser = new JSonParser(mRequestReq);
        // An empty body or a failed parse goes to onError with the raw result; a parsed reply goes
        // to onComplete with the command's data set and mPosition.
        if (result != null && result.length() > 0 && sParser.startParsing(result)) {

            setComplete(mRequestReq, sParser.getData());

        } else if (mServerTaskCallback != null && !isCancelled()) {
            mServerTaskCallback.onError(mRequestReq, result);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (mServerTaskCallback != null && !isCancelled()) {
            mServerTaskCallback.onProgress(progress[0]);
        }
    }

    private void setComplete(int reqCmd, BasicResponse basicResponse) {
        if (mServerTaskCallback != null && !isCancelled()) {
            mServerTaskCallback.onComplete(reqCmd, mPosition, basicResponse);
        }
    }

    private void setRequestCmd(int reqCmd) {
        // Only PROFILE_UPLOAD_REQ sets a name here; any other command keeps mRequestCmd's initial
        // value, which is still sent as the "if_id" part.
        if(reqCmd == RequestCommand.PROFILE_UPLOAD_REQ){
            mRequestCmd = "upload";
        }
        setValue("if_id", mRequestCmd);

    }

}
