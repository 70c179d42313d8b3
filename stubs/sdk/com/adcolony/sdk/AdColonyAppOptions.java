// Stand-in for the AdColony SDK's AdColonyAppOptions: takes the user id, which only AdColony's servers would use.
package com.adcolony.sdk;

public class AdColonyAppOptions {
    public AdColonyAppOptions setUserID(String userId) {
        return this;
    }
}
