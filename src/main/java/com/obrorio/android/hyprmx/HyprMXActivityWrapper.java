package com.obrorio.android.hyprmx;

import android.app.Activity;

/**
 * The activity HyprMXWrapper starts to host a HyprMX offer. The SDK wires no HyprMXManager, so
 * nothing reaches it.
 */
public class HyprMXActivityWrapper extends Activity {
}
