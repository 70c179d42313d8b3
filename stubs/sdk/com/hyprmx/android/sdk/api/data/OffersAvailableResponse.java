// Stand-in for the HyprMX SDK's OffersAvailableResponse (ad service, not served by a registry).
package com.hyprmx.android.sdk.api.data;

public class OffersAvailableResponse {
}
