/*
 * Performs one blocking form POST for a request string shaped as endpoint&name=value&...,
 * returning the reply body as text. requestURL splits the string into the endpoint and its
 * parameters, posts them UTF-8 form-encoded over HTTP/1.1 with 8-second connect and read timeouts,
 * and reads a 200 reply through convertStreamToString. Errors are logged and yield an empty string
 * instead of an exception, so an empty result covers both failures and empty replies. The call
 * blocks the calling thread until the reply or a timeout.
 */
package com.cylarel.goAdfun.network.task;

import android.content.Context;
import android.net.ParseException;

import com.cylarel.goAdfun.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * HTTP 통신을 기반으로 데이터를 요청한다.
 *
 */

public class NetworkProcess {
    /**
     * Milliseconds: 1000*8 is 8000, i.e. 8 seconds to establish the connection; the read timeout
     * below uses the same value.
     */
    public static final int NETWORK_CONNECT_TIMEOUT_VALUE = 1000*8;

    private Context mContext = null;

    // 타임아웃 수치입니다.
    public static final int NETWORK_READ_TIMEOUT_VALUE = 1000*8;
    public boolean isHttpConnection;

    public NetworkProcess(final Context context) {
        mContext = context;
    }

    // http 가능 여부
    public boolean getConnectionType() {
        return isHttpConnection;
    }

    public String requestURL(String actionURL){
        StringBuilder responseBody = new StringBuilder();

        if(actionURL == null)
            return responseBody.toString();

        LogUtil.d("reqURL : " + actionURL);
        List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
        String param_value = "";
        // Everything before the first & is the endpoint; each later piece is split at its first =,
        // so "svc&id=7&q=a=b&flag" posts id=7 and q=a=b and drops flag, which has no =.
        String[] urlParts=actionURL.split("&");

        String reqUrl = urlParts[0].substring(0,urlParts[0].length());
        for (int i = 1; i < urlParts.length; i++) {
            String[] params = urlParts[i].split("=", 2);
            if(params.length > 1)
                nameValues.add(new BasicNameValuePair(params[0], params[1]));
        }

        HttpResponse response = null;
        HttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();

        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(params, NetworkProcess.NETWORK_CONNECT_TIMEOUT_VALUE);
        HttpConnectionParams.setSoTimeout(params, NetworkProcess.NETWORK_READ_TIMEOUT_VALUE);

        // param_value only feeds the log line; the body actually sent is built separately from the
        // same pairs by UrlEncodedFormEntity.
        param_value = URLEncodedUtils.format(nameValues, HTTP.UTF_8);

        try {
            LogUtil.i("requsetUrl : " + reqUrl);
            if(param_value != null)
                LogUtil.i("paramString : " + param_value);

            HttpPost httpPost = new HttpPost(reqUrl);
            UrlEncodedFormEntity httpEntity = new UrlEncodedFormEntity(nameValues, HTTP.UTF_8);

            httpPost.setEntity(httpEntity);
            response = client.execute(httpPost);

            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                // Non-200 statuses are only logged, leaving responseBody empty.
                if (statusCode == HttpStatus.SC_OK) {
                    InputStream mainStream = response.getEntity().getContent();
                    responseBody.append(convertStreamToString(mainStream));
                    mainStream.close();
                } else {
                    LogUtil.i("statusCode : " + statusCode);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Consuming the entity releases the connection even when the read failed or the status
            // was not 200.
            if (response != null && response.getEntity() != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return responseBody.toString();
    }


    /**
     * Joins lines without their line breaks, so a multi-line reply comes back as one line; returns
     * null if a read fails partway.
     */
    public String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while (true) {
            try {
                if ((line = reader.readLine()) == null) break;
                sb.append(line);
            } catch (IOException e1) {
                e1.printStackTrace();
                return null;
            }
        }
        return sb.toString();
    }
}
