/*
 * Gathers device, app and SDK facts for callers. The user agent, screen size and app version are
 * captured once in the constructor, the OS version is read from Build on each call, and the
 * remaining values are constants.
 */
package com.obrorio.android.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Facts about the SDK, the device and the app, read once when created.
 */
public class SystemInfo {
    private static final String SDK_VERSION = "1.0";
    private static final String OS_TYPE = "android";

    private final String userAgent;
    private final int width;
    private final int height;
    private final String appVer;
    private final int appVerCode;

    public SystemInfo(Context ctx) {
        // The JVM's http.agent system property, which is null if the platform has not set it.
        userAgent = System.getProperty("http.agent");
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Pixel size at construction time; the fields are final, so later rotations or resizes are
        // not picked up.
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        appVer = Utils.getAppVer(ctx);
        // Stays 0 when the package manager cannot find this package, so callers get 0 instead of
        // an exception.
        int code = 0;
        try {
            code = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        appVerCode = code;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getOsType() {
        return OS_TYPE;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * No advertising id client is linked into the SDK, so there is none; URLs then leave device ids out.
     */
    public String getGaid() {
        return null;
    }

    public boolean isTrackingEnabled() {
        // Always false, in line with the absence of an advertising id.
        return false;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getAppVer() {
        return appVer;
    }

    public int getAppVerCode() {
        return appVerCode;
    }
}
