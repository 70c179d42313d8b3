// Stand-in for the Tapjoy SDK's TJError: the stand-in's requests never fail, so nothing builds one.
package com.tapjoy;

public class TJError {
    private TJError() {
    }
}
