// Stand-in for the Fyber SDK's RequestError: the stand-in's requests never fail, so nothing builds one.
package com.fyber.requesters;

public class RequestError {
    private RequestError() {
    }
}
