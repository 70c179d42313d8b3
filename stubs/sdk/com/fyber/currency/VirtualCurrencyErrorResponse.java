// Stand-in for the Fyber SDK's VirtualCurrencyErrorResponse: the stand-in never answers a currency query, so nothing builds one.
package com.fyber.currency;

public class VirtualCurrencyErrorResponse {
    private final String errorMessage;

    private VirtualCurrencyErrorResponse(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
