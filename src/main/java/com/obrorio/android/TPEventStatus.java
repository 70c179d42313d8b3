package com.obrorio.android;

/**
 * Whether an event currently has an offer to show.
 */
public enum TPEventStatus {
    NO_OFFERS, HAS_OFFERS
}
