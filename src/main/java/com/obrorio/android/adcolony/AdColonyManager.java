package com.obrorio.android.adcolony;

/**
 * Manager of AdColony placements handed to AdColony flows. Nothing in the SDK creates one.
 */
public class AdColonyManager {
}
