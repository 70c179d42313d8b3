/*
 * Keeps a table from each message type to the delegates registered for it, changed only under this
 * object's lock.
 */
package com.obrorio.android.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps, per message type, the delegates that handle server messages of that type.
 */
public class Router {
    public interface Delegate {
        void gotMessage(String type, JSONObject arbitraryData);
    }

    private final HashMap<String, List<Delegate>> delegates = new HashMap<String, List<Delegate>>();

    public synchronized void registerForMessage(String type, Delegate delegate) {
        // The list for a type is created on its first registration; registering the same delegate
        // again adds a second entry, so it appears twice for that type.
        List<Delegate> list = delegates.get(type);
        if (list == null) {
            list = new ArrayList<Delegate>();
            delegates.put(type, list);
        }
        list.add(delegate);
    }
}
