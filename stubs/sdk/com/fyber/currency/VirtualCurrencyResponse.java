// Stand-in for the Fyber SDK's VirtualCurrencyResponse: the stand-in never answers a currency query, so nothing builds one.
package com.fyber.currency;

public class VirtualCurrencyResponse {
    private VirtualCurrencyResponse() {
    }
}
