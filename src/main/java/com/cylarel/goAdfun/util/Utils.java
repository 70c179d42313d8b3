/*
 * Static and instance helpers for an Android app: they read device, network, screen and package
 * facts, convert strings to numbers, dates and URL forms, and manage login and registration values
 * in AdfunPreference. Each preference helper builds its own AdfunPreference from the given
 * Context, so state is shared only through stored keys. getDeviceUUID caches its generated id
 * under PREF_KEY_SERIAL_ID, and getRegistrationId only returns the id that storeRegistrationId
 * saved if the stored app version code still matches the current one. Package lookups wrap
 * NameNotFoundException in RuntimeException, so callers see an unchecked failure.
 */
package com.cylarel.goAdfun.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.cylarel.goAdfun.AdfunPreference;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * 네트워크 상태 확인
	 * 
	 * @param c
	 * @return WIFI, 4G, 3G, ETC, or null if there is no active network
	 */
	public String getActiveNetworkStatus(Context c) {
		// Stays null and is returned as is when no network is active, so callers must handle null
		// as well as the four labels.
		String strNetType = null;
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (null == activeNetwork) {
			return strNetType;
		}
		int type = activeNetwork.getType();
		if (type == ConnectivityManager.TYPE_WIMAX) {
			strNetType = "4G";
		} else if (type == ConnectivityManager.TYPE_MOBILE) {
			// A mobile link counts as 4G only when its subtype name equals "lte" in any case; a
			// subtype such as "HSPA" gives "3G".
			strNetType = "lte".equalsIgnoreCase(activeNetwork.getSubtypeName()) ? "4G" : "3G";
		} else if (type == ConnectivityManager.TYPE_WIFI) {
			strNetType = "WIFI";
		} else {
			strNetType = "ETC";
		}
		return strNetType;
	}

	/**
	 * get OS / Application version info string
	 * 
	 * @param context
	 * @return
	 */
	public static String getVerInfo(final Context context) {
		try {
			// The three parts are joined with no separator, giving a string like
			// "os_type:androidos_ver:9app_ver:12".
			StringBuffer sb = new StringBuffer();
			sb.append("os_type:android");
			sb.append("os_ver:" + AndroidVersion());
			sb.append("app_ver:" + getAppVersionCode(context));

			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * get App Version Code
	 * 
	 * @param context
	 * @return
	 */
	public static int getAppVersionCode(final Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static int getAppVersionName(final Context context) {
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// All dots are stripped before parsing, so "1.2.3" becomes "123" and returns 123; a
			// name with other non-digit characters makes Integer.valueOf throw
			// NumberFormatException.
			versionName = versionName.replace(".", "");
			return Integer.valueOf(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	public static String getStrAppVersionName(final Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static String getDeviceId(Context context) {
		String deviceId = null;

		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// Falls back to getDeviceUUID only when telephony reports no id, so the result mixes two
		// formats depending on the device.
		deviceId = telephonyManager.getDeviceId();

		if (deviceId == null)
			deviceId = getDeviceUUID(context);

		return deviceId;
	}

	public static String getDeviceUUID(Context context) {
		AdfunPreference mPref = new AdfunPreference(context);

		UUID deviceUuid;
		String deviceId = mPref.getPrefValue("PREF_KEY_SERIAL_ID", null);

		// Once a UUID is stored, every later call returns that same value without asking the
		// system again.
		if (deviceId != null) {
			deviceUuid = UUID.fromString(deviceId);
		} else {
			final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			try {
				// Any ANDROID_ID other than this fixed value is hashed into a name-based UUID; the
				// fixed value instead falls through to the telephony id, and a random UUID is used
				// only when that is null too.
				if (!"9774d56d682e549c".equals(androidId))
					deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
				else {
					deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
					deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID
							.randomUUID();
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}

			// Saving here is what makes a random or derived UUID stable across calls and restarts.
			mPref.setPrefValue("PREF_KEY_SERIAL_ID", deviceUuid.toString());
		}

		return deviceUuid.toString();
	}

	/**
	 * USIM 시리얼 가져오기
	 * 
	 * @param context
	 * @return USIM 시리얼
	 */
	public static String getUsimNum(Context context) {
		TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return mgr.getSimSerialNumber();
	}
	
	public static String getUrlDecoding(String _Str) {
		String result = "";
		
		try {
			// Example: "a%20b+c" decodes to "a b c"; a malformed escape such as "%zz" makes
			// URLDecoder throw IllegalArgumentException, which is not caught here.
			result = URLDecoder.decode(_Str, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
			return result;
		}

		return result;
	}
	
	public static String getUrlEncoding(String _Str) {
		String result = "";
		
		try {
			// Example: "a b&c" encodes to "a+b%26c".
			result = URLEncoder.encode(_Str, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
			return result;
		}

		return result;
	}

	public static int getInt(String str) {
		// Null or empty gives 0; any other text must parse fully, so " 5" or "5.0" throws
		// NumberFormatException.
		if (str == null || str.isEmpty())
			return 0;

		return Integer.valueOf(str);
	}

	public static float getFloat(String str) {
		if (str == null || str.isEmpty())
			return 0;

		return Float.valueOf(str);
	}

	public static String formatString(String str) {
		if (str == null || str.isEmpty())
			return "";

		// Existing commas are removed first so already formatted input can be reformatted; for
		// example "1,234567.891" becomes "1234567.891" and then, with comma grouping,
		// "1,234,567.89".
		str = str.replaceAll(",", "");
		DecimalFormat format = new DecimalFormat("###,###.##");
		return format.format(Double.valueOf(str));
	}

	/**
	 * Resets the login fields, clears the GCM id, app version and image keys, and sets the
	 * member-info, notification and push flags to their defaults.
	 */
	public static void initPreference(Context context) {
		AdfunPreference mPref;

		mPref = new AdfunPreference(context);

		mPref.setPrefValue("PREF_KEY_AUTO_LOGIN", false);
		mPref.setPrefValue("PREF_KEY_LOGIN_TYPE", "");
		mPref.setPrefValue("PREF_KEY_USER_EMAIL", "");
		mPref.setPrefValue("PREF_KEY_USER_FIRST_NAME", "");
		mPref.setPrefValue("PREF_KEY_USER_LAST_NAME", "");
		mPref.setPrefValue("PREF_KEY_USER_SEX", "");
		mPref.setPrefValue("PREF_KEY_USER_BIRTH_DATE", "");
		mPref.setPrefValue("PREF_KEY_USER_ADDRESS", "");
		mPref.setPrefValue("PREF_KEY_USER_CITY", "");
		mPref.setPrefValue("PREF_KEY_USER_STATE", "");
		mPref.setPrefValue("PREF_KEY_USER_ZIPCODE", "");
		mPref.setPrefValue("PREF_KEY_USER_LEVEL", "");
		mPref.setPrefValue("PREF_KEY_USER_PASSWORD", "");
		mPref.setPrefValue("PREF_KEY_USER_NICKNAME", "");
		mPref.setPrefValue("PREF_KEY_USER_IMAGE_PATH", "");
		mPref.setPrefValue("PREF_KEY_USER_TOKEN", "");
		mPref.setPrefValue("PREF_KEY_USER_FACEBOOK_UID", "");
		mPref.setPrefValue("PREF_KEY_GCM_ID", "");
		mPref.setPrefValue("PREF_KEY_GCM_APP_VERSION", "");
		mPref.setPrefValue("PREF_KEY_GCM_USER_IMAGE_URL", "");
		mPref.setPrefValue("PREF_KEY_MEMBER_INFO", true);
		mPref.setPrefValue("PREF_KEY_NOTIFICATION_ON_OFF", false);
		mPref.setPrefValue("PREF_KEY_PUSH_ON_OFF", true);
	}
	
	/**
	 * Same reset as initPreference except that the three PREF_KEY_GCM_* keys are left untouched,
	 * so a stored registration survives a logout.
	 */
	public static void initLoginPreference(Context context) {
		AdfunPreference mPref;

		mPref = new AdfunPreference(context);

		mPref.setPrefValue("PREF_KEY_AUTO_LOGIN", false);
		mPref.setPrefValue("PREF_KEY_LOGIN_TYPE", "");
		mPref.setPrefValue("PREF_KEY_USER_EMAIL", "");
		mPref.setPrefValue("PREF_KEY_USER_FIRST_NAME", "");
		mPref.setPrefValue("PREF_KEY_USER_LAST_NAME", "");
		mPref.setPrefValue("PREF_KEY_USER_SEX", "");
		mPref.setPrefValue("PREF_KEY_USER_BIRTH_DATE", "");
		mPref.setPrefValue("PREF_KEY_USER_ADDRESS", "");
		mPref.setPrefValue("PREF_KEY_USER_CITY", "");
		mPref.setPrefValue("PREF_KEY_USER_STATE", "");
		mPref.setPrefValue("PREF_KEY_USER_ZIPCODE", "");
		mPref.setPrefValue("PREF_KEY_USER_LEVEL", "");
		mPref.setPrefValue("PREF_KEY_USER_PASSWORD", "");
		mPref.setPrefValue("PREF_KEY_USER_NICKNAME", "");
		mPref.setPrefValue("PREF_KEY_USER_IMAGE_PATH", "");
		mPref.setPrefValue("PREF_KEY_USER_TOKEN", "");
		mPref.setPrefValue("PREF_KEY_USER_FACEBOOK_UID", "");
		mPref.setPrefValue("PREF_KEY_MEMBER_INFO", true);
		mPref.setPrefValue("PREF_KEY_NOTIFICATION_ON_OFF", false);
		mPref.setPrefValue("PREF_KEY_PUSH_ON_OFF", true);
	}

	/**
	 * Gets the current registration id for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration id, or empty string if the registration is not
	 *         complete.
	 */
	public static String getRegistrationId(Context context) {
		AdfunPreference p = new AdfunPreference(context);
		String registrationId = p.getPrefValue("PREF_KEY_GCM_ID", "");
		if (registrationId.isEmpty()) {
			LogUtil.i("Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration id
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = p.getPrefValue("PREF_KEY_GCM_APP_VERSION", Integer.MIN_VALUE);
		int currentVersion = getAppVersionCode(context);
		if (registeredVersion != currentVersion) {
			LogUtil.i("App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Stores the registration id and app versionCode in the
	 * application's preferences.
	 *
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration id
	 */
	public static void storeRegistrationId(Context context, String regId) {
		AdfunPreference p = new AdfunPreference(context);
		// The version code is stored beside the id so getRegistrationId can drop it after an app
		// update.
		int appVersion = getAppVersionCode(context);
		p.setPrefValue("PREF_KEY_GCM_ID", regId);
		p.setPrefValue("PREF_KEY_GCM_APP_VERSION", appVersion);
	}

	public static String getUserEmail(Context context) {
		AdfunPreference p = new AdfunPreference(context);
		return p.getPrefValue("PREF_KEY_USER_EMAIL", "");
	}
	
	/**
	 * Get the Android Version of the current device.
	 * 
	 * @return the Android version.
	 */
	public static String AndroidVersion() {

		return Build.VERSION.RELEASE;
	}
	
	public static String getTimeStamp(final String pattern) {
		// The pattern is formatted in UTC using the default locale, for the current moment.
		final DateFormat df = new SimpleDateFormat(pattern);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String utcTime = df.format(new Date());
		return utcTime;
	}

	public static String formattedDate(final String utcTime, final String inputPattern,
			final String outputPattern) {
		// Both formats use the device default time zone, so the text is reformatted without any
		// zone conversion.
		final SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.US);
		final SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, Locale.US);
		Date date;
		String str = null;
		try {
			date = inputFormat.parse(utcTime);
			str = outputFormat.format(date);
		} catch (final ParseException e) {
			// On a parse failure the current time is formatted in the output pattern instead of
			// failing, so callers cannot tell bad input from a valid date.
			date = new Date();
			str = outputFormat.format(date);
		}
		return str;
	}
	
	
	public static void recursiveRecycle(View viewOrGroup) {
		if (null == viewOrGroup) {
			return;
		}

		// Clears the view's own background before the walk over its children.
		viewOrGroup.setBackgroundDrawable(null);

		if (viewOrGroup instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) viewOrGroup;
			int childCount = viewGroup.getChildCount();

			// Children are visited depth first before the group is emptied, so each subtree is
			// cleared before it is detached.
			for (int i = 0; i < childCount; ++i) {
				recursiveRecycle(viewGroup.getChildAt(i));
			}

			// AdapterView is skipped because its removeAllViews throws
			// UnsupportedOperationException.
			if (!(viewOrGroup instanceof AdapterView<?>)) {
				viewGroup.removeAllViews();
			}
		}
		Drawable background = viewOrGroup.getBackground();
		if (background != null) {
			try {
				// Detaching the drawable callback stops the drawable from holding a reference back
				// to the view.
				background.setCallback(null);
			} catch (Exception e) {
			}
		}
		if (viewOrGroup instanceof ImageView) {
			ImageView imageView = (ImageView) viewOrGroup;
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				try {
					drawable.setCallback(null);
				} catch (Exception e) {
				}
			}
			imageView.setImageDrawable(null);
		}
		try {
			viewOrGroup.setBackgroundDrawable(null);
		} catch (Exception e) {
		}
	}
	

	public static Point getScreenSize(Activity context) {
		DisplayMetrics metrics = new DisplayMetrics();
		// Uses the Activity's window manager directly, so unlike the Context overload this one
		// never returns null.
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;
		return new Point(w, h);
	}

	public static Point getScreenSize(Context c) {
		Point size = null;
		WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		// Returns null when the system gives no window manager, so callers of this overload must
		// check for it.
		if (null != windowManager) {
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();

			display.getMetrics(metrics);

			int w = metrics.widthPixels;
			int h = metrics.heightPixels;
			size = new Point(w, h);
		}
		return size;
	}
	
	public static String getUserAgent(Context context) {
		WebView webview;
		// Builds a new WebView on every call only to read its default user agent, so it needs to
		// run on the main thread as WebView construction does.
		webview = new WebView(context);
		return webview.getSettings().getUserAgentString();
	}
	
	public static String getIPAddress(Context mContext) {
		String strIp	= null;
		boolean	bLittleEndian;
		WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo info = wifiManager.getConnectionInfo();
			int _ip = info.getIpAddress();
			// Reversal on a little-endian device turns, for example, 0x0500A8C0 into 0xC0A80005,
			// whose big-endian bytes give 192.168.0.5.
			bLittleEndian = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN);
			if (bLittleEndian) {
				_ip = Integer.reverseBytes(_ip);
			}
			// BigInteger yields the two's-complement bytes, so an address with a high first octet
			// such as 192 still gives four bytes.
			byte[] ip = BigInteger.valueOf(_ip).toByteArray();
			try {
				strIp = InetAddress.getByAddress(ip).getHostAddress();
			} catch (UnknownHostException e) {
				strIp = null;
			}
		}
		return strIp;
	}
	
	/*LIVE 유저의 토큰을 소수점 있는 숫자 형태로 가지고 있는 경우가 있을 수 있어서 체크 후 반환한다. */
    public static int getUserTokenWithoutDecimalPoint(String token) {
    	String decimalPointCheckString = token;

    	// The dot is quoted because split takes a regex in which a bare "." matches any character.
    	String[] decimalPointCheckStringList = decimalPointCheckString.split(Pattern.quote("."));

    	if (decimalPointCheckStringList.length == 1) {
    		// Example: "12" parses directly, while "12.50" splits into "12" and "50" and returns
    		// 12; text that is not a whole number still throws NumberFormatException.
    		return Integer.parseInt(token);
    	} else {
    		return Integer.parseInt(decimalPointCheckStringList[0]);
    	}
    }
    
    public static int generateRandomNumber(int min, int max) {
        Random rand = new Random();

        // The result lies between min and max - 1; with min 3 and max 7, nextInt(4) gives 0 to 3,
        // so 3 to 6 is returned, and max must exceed min or nextInt throws
        // IllegalArgumentException.
        return rand.nextInt((max - min)) + min;
    }

    /** Loads url in the view when it is on homeUrl's host; other links open in the browser. */
    public static void loadOnHostOrBrowse(WebView view, String homeUrl, String url) {
        // Authorities are compared, so user info and port count too; a url with the same host but
        // a different port opens outside the view.
        if (Uri.parse(homeUrl).getAuthority().equals(Uri.parse(url).getAuthority())) {
            view.loadUrl(url);
        } else {
            // Starts the viewer from the WebView's own context, so the other link is handed to
            // whichever app handles ACTION_VIEW.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
