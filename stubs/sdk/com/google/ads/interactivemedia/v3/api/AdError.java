// Stand-in for the Google IMA SDK's AdError: why an ad request failed.
package com.google.ads.interactivemedia.v3.api;

public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError: " + message;
    }
}
