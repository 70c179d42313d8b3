package com.obrorio.android.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.logger.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

public class Utils {
	protected static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
			'E', 'F' };

	/**
	 * @return the byte array converted to hex
	 */
	public static String byteArrayToHexString(byte[] data) {
		String hex = "";
		for (int i = 0; i < data.length; i++) {
			// This is done to make it print %02x
			hex += Integer.toString((data[i] & 0xff) + 0x100, 16).substring(1);
		}
		return hex;
	}

	/**
	 * @return the SHA1 hash of the given string
	 */
	public static String toSHA1(String data) {

		MessageDigest mdSha1 = null;
		try {
			mdSha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			Logger.getRootLogger().e(e);
		}
		// Hashes bytes in the platform default charset, so non-ASCII input depends on that
		// charset.
		return byteArrayToHexString(mdSha1.digest(data.getBytes()));
	}

	/**
	 * Get the application version
	 * @return the application version
	 */
	public static String getAppVer(Context context) {
		// Returned when the package is not found.
		String result = "NA";
		try {
			result = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	/**
	 * Only logs the location; it never throws, and execution continues.
	 */
	public static void assertTrue(boolean value, String location, String debugInfo) {
		if (!value) {
			Logger.getRootLogger().e("ASSERT FAILED: " + location);
		}
	}

	/**
	 * Returns the Unix timestamp in seconds
	 */
	public static long getUnixTimestampSecs() {
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		// Milliseconds divided by 1000, truncated toward zero.
		return date.getTime() / 1000;
	}

	/**
	 * Escapes a string to be used within a javascript string, between single or double quotes.
	 * Quotes around the string are not included in the result
	 */
	public static String escapeJavascriptString(String string) {
		JSONArray array = new JSONArray();
		array.put(string);
		string = array.toString();
		return string.substring(1, string.length() - 1).replace("'", "\\'");
	}

	/**
	 * Accepts null; an IOException from close is swallowed.
	 */
	public static void safeClose(Closeable r) {
		try {
			if (r != null) {
				r.close();
			}
		} catch (IOException e) {
			// best effort
		}

	}

	public static String escapeFileName(String string) {
		// Each run of disallowed characters becomes one underscore, e.g. "a b/c" -> "a_b_c".
		String result = string.replaceAll("[^a-zA-Z0-9_-]+", "_");

		// Truncate long names; the SHA1 prefix added below keeps them distinct.
		if (result.length() > 80) {
			// 30 + 2 + 40 = 72 characters.
			result = result.substring(0, 30) + "__" + result.substring(result.length() - 40);
		}

		// Unchanged names pass through as is. Any altered name gets a 40-char uppercase SHA-1 of
		// the original as prefix, so different inputs that sanitize alike stay distinct.
		if (!string.equals(result)) {
			// Add a prefix of sha1 of original string
			String sha1 = "";
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				digest.reset();
				digest.update(string.getBytes());
				sha1 = bytesToHex(digest.digest());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

			result = sha1 + "_" + result;
		}
		return result;
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexDigits[v >>> 4];
			hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Tries boolean, then integer (nonzero is true), then string, where "0" or "false" (trimmed,
	 * any case) is false and any other text is true. Returns dflt only when no form is found.
	 */
	public static Boolean parseBooleanKey(JsonInterface json, String key, Boolean dflt) {
		// Parse boolean value (or if integer)
		Boolean booleanValue = json.getBoolean(key, null);
		if (booleanValue == null) {
			Integer integerValue = json.getInteger(key, null);
			if (integerValue == null) {
				// Didn't find a boolean or integer, load string
				String stringValue = json.getString(key, null);
				if (stringValue == null) {
					return dflt;
				}
				stringValue = stringValue.toLowerCase().trim();
				if (stringValue.equals("0") || stringValue.equals("false")) {
					return false;
				}
				return true;
			} else {
				// Okay, found an integer
				// Assign to true if the value is other than '0'
				return (integerValue.intValue() != 0);
			}
		}
		// Object found, return it
		if (booleanValue == null) {
			booleanValue = dflt;
		}
		return booleanValue;
	}

}
