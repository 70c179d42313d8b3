// Stand-in for the AerServ SDK's AerServSdk: nothing to set up; adsAvailable (default true) decides whether an interstitial plays or fails.
package com.aerserv.sdk;

import android.app.Activity;

public class AerServSdk {
    public static boolean adsAvailable = true;

    public static void init(Activity activity, String appId) {
    }
}
