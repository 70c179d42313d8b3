// Stand-in for the Google IMA SDK's AdDisplayContainer: the view group an ad would be drawn in.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public interface AdDisplayContainer {
    void setAdContainer(ViewGroup container);
}
