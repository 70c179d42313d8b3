// Stand-in for the Fyber SDK's VirtualCurrencyRequester: the currency balance lives on Fyber's servers, so the stand-in never queries it and its callback is not called.
package com.fyber.requesters;

public class VirtualCurrencyRequester {
    private VirtualCurrencyRequester() {
    }

    public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
        return new VirtualCurrencyRequester();
    }
}
