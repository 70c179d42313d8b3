// Stand-in for the Facebook SDK's AccessToken: the token a stand-in log-in hands over; the stand-in graph needs nothing from it.
package com.facebook;

public final class AccessToken {
}
