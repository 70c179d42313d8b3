// Stand-in for the AdColony SDK's AdColonyZone: says whether the requested zone was configured.
package com.adcolony.sdk;

public class AdColonyZone {
    private final boolean valid;

    AdColonyZone(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
