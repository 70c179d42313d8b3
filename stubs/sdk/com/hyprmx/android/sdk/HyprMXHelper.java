// Stand-in for the HyprMX SDK's HyprMXHelper (ad service, not served by a registry): holds the ids it is given.
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.hyprmx.android.sdk.api.data.Offer;

public class HyprMXHelper {
    public interface HyprMXListener {
        void onOfferCompleted(Offer offer);

        void onOfferCancelled(Offer offer);

        void onNoContentAvailable();

        void onUserOptedOut();
    }

    private static HyprMXHelper instance;

    private final String distributorId;
    private final String propertyId;
    private final String userId;

    private HyprMXHelper(String distributorId, String propertyId, String userId) {
        this.distributorId = distributorId;
        this.propertyId = propertyId;
        this.userId = userId;
    }

    public static synchronized HyprMXHelper getInstance(Context context, String distributorId, String propertyId, String userId) {
        instance = new HyprMXHelper(distributorId, propertyId, userId);
        return instance;
    }

    public static synchronized HyprMXHelper getInstance() {
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void handleOnCreate(Activity activity, Bundle savedInstanceState) {
    }

    /** The offer counts as completed once its activity returns. */
    public void processActivityResult(Activity activity, int requestCode, int resultCode, Intent data, HyprMXListener listener) {
        // requestCode, resultCode and data are ignored, so this stub never reports a cancel,
        // unlike the real helper, which reports by the activity's result.
        listener.onOfferCompleted(new Offer());
    }

    public void handleOnBackPressed() {
    }

    @Override
    public String toString() {
        return "HyprMXHelper[" + distributorId + "/" + propertyId + "/" + userId + "]";
    }
}
