/*
 * Wraps a JSONObject as an AdAction; getAction returns the same reference passed to the
 * constructor, including null.
 */
package com.dralatec.traceback.integration;

import com.dralatec.traceback.AdAction;

import org.json.JSONObject;

/**
 * JSON ad action.
 */
public final class JsonAdAction implements AdAction {
    private JSONObject action;

    /**
     * Constructor.
     *
     * @param action json action.
     */
    public JsonAdAction(JSONObject action) {
        this.action = action;
    }

    @Override
    public final JSONObject getAction() {
        return action;
    }
}
