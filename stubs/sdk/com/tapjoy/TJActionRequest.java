// Stand-in for the Tapjoy SDK's TJActionRequest: a purchase or reward request from shown content, which the stand-in never makes.
package com.tapjoy;

public interface TJActionRequest {
}
