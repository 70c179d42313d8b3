// Stand-in for the HyprMX SDK's Offer (ad service, not served by a registry).
package com.hyprmx.android.sdk.api.data;

public class Offer {
}
