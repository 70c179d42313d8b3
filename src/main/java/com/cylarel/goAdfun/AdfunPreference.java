/*
 * Keeps the app's settings in one private SharedPreferences file, through getters and setters
 * overloaded by value type; each getter returns the given default when the key holds another type,
 * and each setter writes with apply.
 */
package com.cylarel.goAdfun;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store: one SharedPreferences file, keyed by the PREF_KEY_* names.
 */
public class AdfunPreference {

	private static final String PREF_NAME = "adfun_pref";

	private final SharedPreferences mPref;

	public AdfunPreference(Context context) {
		// The application context is taken, so the store never holds on to an activity that was
		// passed in.
		mPref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public boolean getPrefValue(String key, boolean defValue) {
		try {
			// getBoolean throws ClassCastException when the key holds another type, such as a
			// string written by setPrefValue(key, String); the catch returns defValue instead.
			return mPref.getBoolean(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	public String getPrefValue(String key, String defValue) {
		try {
			return mPref.getString(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	public int getPrefValue(String key, int defValue) {
		try {
			return mPref.getInt(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	public void setPrefValue(String key, boolean value) {
		// apply updates memory at once and writes to disk in the background, so a getPrefValue
		// right after this already sees the new value.
		mPref.edit().putBoolean(key, value).apply();
	}

	public void setPrefValue(String key, String value) {
		mPref.edit().putString(key, value).apply();
	}

	public void setPrefValue(String key, int value) {
		mPref.edit().putInt(key, value).apply();
	}
}
