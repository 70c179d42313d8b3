/*
 * Persists the heartbeat start and last timestamps as longs in a private shared preferences file
 * named android_sdk3. Each getter reads with a default of -1 and turns that into null, so an
 * absent key reads back as null, and so would a stored -1. Each setter removes the key when given
 * null and otherwise writes the value. It commits synchronously, so the change is on disk when the
 * call returns.
 */
package com.obrorio.android.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrorio.android.state.HeartBeat;

public class Preferences implements HeartBeat.Storage {

    private static final String KEY_HEARTBEAT_START_TS = "heartbeat_start_ts";

    private static final String KEY_HEARTBEAT_LAST_TS = "heartbeat_last_ts";

    private final SharedPreferences preferences;

    public Preferences(Context ctx) {
        preferences = ctx.getSharedPreferences("android_sdk3", Context.MODE_PRIVATE);
    }

    @Override
    public Long getHeartbeatStartTimestamp() {
        final long res = preferences.getLong(KEY_HEARTBEAT_START_TS, -1);
        return res == -1 ? null : res;
    }

    @Override
    public void setHeartbeatStartTimestamp(Long value) {
        final SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(KEY_HEARTBEAT_START_TS);
        } else {
            editor.putLong(KEY_HEARTBEAT_START_TS, value);
        }
        editor.commit();
    }

    @Override
    public Long getHeartbeatTimestamp() {
        final long res = preferences.getLong(KEY_HEARTBEAT_LAST_TS, -1);
        return res == -1 ? null : res;
    }

    @Override
    public void setHeartbeatTimestamp(Long value) {
        final SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(KEY_HEARTBEAT_LAST_TS);
        } else {
            editor.putLong(KEY_HEARTBEAT_LAST_TS, value);
        }
        editor.commit();
    }
}
