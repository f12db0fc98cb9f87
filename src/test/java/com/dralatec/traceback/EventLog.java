/*
 * Test helper that registers one listener per given name and appends name and data, in arrival
 * order, to two parallel lists. last returns the latest data for a name and throws
 * IndexOutOfBoundsException when that name never arrived, since lastIndexOf gives -1. The bus
 * offers no removal, so a log keeps receiving after its test ends.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Registers on LocalEventManager, as an app does, and keeps each event it gets. */
public class EventLog {

    public final List<String> names = new ArrayList<String>();
    public final List<JSONObject> data = new ArrayList<JSONObject>();

    public EventLog(String... events) {
        for (final String name : events) {
            LocalEventManager.register(name, new LocalEvent() {
                @Override
                public void onEvent(JSONObject eventData, Object... args) {
                    // names and data grow together, so an index into one is valid for the other.
                    names.add(name);
                    data.add(eventData);
                }
            });
        }
    }

    public JSONObject last(String name) {
        return data.get(names.lastIndexOf(name));
    }
}
