/*
 * register appends to a per-name list while holding the map's lock. post copies that list under
 * the same lock and calls the listeners only after releasing it. A listener can therefore register
 * or post from onEvent without deadlock or ConcurrentModificationException. A name with no
 * listeners returns at once, and the same data object reaches every listener.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's event bus: a post hands its data and arguments to every listener registered under its
 * name, in the order they registered.
 */
public class LocalEventManager {

    private static final Map<String, List<LocalEvent>> LISTENERS = new HashMap<String, List<LocalEvent>>();

    public static void register(String name, LocalEvent listener) {
        synchronized (LISTENERS) {
            List<LocalEvent> listeners = LISTENERS.get(name);
            if (listeners == null) {
                listeners = new ArrayList<LocalEvent>();
                LISTENERS.put(name, listeners);
            }
            // No duplicate check: a listener registered twice under one name gets each event
            // twice.
            listeners.add(listener);
        }
    }

    public static void post(String name, JSONObject data, Object... args) {
        List<LocalEvent> listeners;
        synchronized (LISTENERS) {
            List<LocalEvent> registered = LISTENERS.get(name);
            if (registered == null) {
                return;
            }
            // A snapshot, so a listener added during this delivery hears only later posts.
            listeners = new ArrayList<LocalEvent>(registered);
        }
        for (LocalEvent listener : listeners) {
            listener.onEvent(data, args);
        }
    }
}
