package com.obrorio.android;

/**
 * Told on the main thread when an event's offer status changes.
 */
public interface ObrorioEventStatusChangeListener {
    void statusChanged(ObrorioEvent event, TPEventStatus status);
}
