// Stand-in for the LiveRail SDK's VPAIDEventListener: receives the events of the type it was registered for.
package com.liverail.library.events;

public interface VPAIDEventListener {
    void onEvent(VPAIDEvent event);
}
