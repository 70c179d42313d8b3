// Stand-in for the Fyber SDK's Requester: request() answers on the main looper with the intent of the stand-in ad activity, or "not available" when adsAvailable (default true) is false.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.AdFormat;

public abstract class Requester<R extends Requester<R>> {
    public static boolean adsAvailable = true;

    private final RequestCallback callback;
    private final Intent parameters = new Intent();

    Requester(RequestCallback callback) {
        this.callback = callback;
    }

    abstract AdFormat adFormat();

    abstract Class<?> adActivity();

    @SuppressWarnings("unchecked")
    public R addParameter(String key, String value) {
        parameters.putExtra(key, value);
        return (R) this;
    }

    public void request(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adsAvailable) {
                    callback.onAdAvailable(new Intent(parameters).setClass(context, adActivity()));
                } else {
                    callback.onAdNotAvailable(adFormat());
                }
            }
        });
    }
}
