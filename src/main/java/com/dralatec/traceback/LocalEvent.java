/*
 * Base class for bus listeners; getParam reads the varargs by position, so getParam(0, args)
 * yields the activity of an activity_started post.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

/** A listener on the SDK's event bus (LocalEventManager). */
public abstract class LocalEvent {

    public abstract void onEvent(JSONObject data, Object... args);

    /** The argument at index, or null when there is none. */
    protected Object getParam(int index, Object... args) {
        return args != null && index >= 0 && index < args.length ? args[index] : null;
    }
}
