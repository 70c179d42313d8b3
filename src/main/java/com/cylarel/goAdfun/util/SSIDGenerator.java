package com.cylarel.goAdfun.util;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the security code (ssid) sent with a request: HMAC-SHA256, in lower-case hex, of the
 * given values joined by '|'. The server computes the same code from the values it receives
 * and refuses a request whose ssid does not match.
 */
public class SSIDGenerator {

	private static final String SECRET = "goAdfun-ssid-secret";

	private static SSIDGenerator mInstance;

	public static synchronized SSIDGenerator getInstance() {
		if (mInstance == null) {
			mInstance = new SSIDGenerator();
		}
		return mInstance;
	}

	public String makeSSID(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append('|');
			}
			sb.append(list.get(i));
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] digest = mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			LogUtil.e("makeSSID " + e.getMessage());
			return "";
		}
	}
}
