// Stand-in for the AerServ SDK's AerServEvent: the events a stand-in interstitial reports.
package com.aerserv.sdk;

public enum AerServEvent {
    AD_LOADED, AD_FAILED, VC_REWARDED, AD_DISMISSED
}
