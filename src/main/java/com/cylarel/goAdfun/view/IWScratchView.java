/*
 * Declares what a scratch-off view offers: a cover image or colour, brush size, scratch enable
 * flag, scratched-ratio queries, reset, anti-aliasing, reveal-all and a scratch callback.
 */
package com.cylarel.goAdfun.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface IWScratchView {

    void setScratchDrawable(Drawable scratchDrawable);
    void setScratchBitmap(Bitmap scratchBitmap);
    void setOverlayColor(int color);
    void setRevealSize (int revealSize);
    void setScratchable(boolean state);
    void resetView();
    boolean isScratchable();
    float getScratchedRatio(int size);
    float getScratchedRatio();
    void setAntiAlias(boolean state);
    void setScratchAll(boolean state);
    void setOnScratchCallback(WScratchView.OnScratchCallback callback);
    void setBackgroundClickable(boolean clickable);
}
