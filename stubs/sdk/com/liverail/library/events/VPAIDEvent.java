// Stand-in for the LiveRail SDK's VPAIDEvent: one event of an ad's life, handed to the listener registered for its type.
package com.liverail.library.events;

public class VPAIDEvent {
}
