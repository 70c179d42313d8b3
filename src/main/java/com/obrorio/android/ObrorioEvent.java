package com.obrorio.android;

import com.obrorio.android.events.Event;

/**
 * The app's handle on one event (a trigger point such as "Wall"), made by {@link Obrorio#createEvent}.
 */
public class ObrorioEvent {
    private final Event event;

    ObrorioEvent(Event event) {
        this.event = event;
    }

    /**
     * Shows the event's current flow; the outcome comes to the {@link Obrorio.EventListener}.
     */
    public void fire() {
        event.fire();
    }
}
