package com.dralatec.traceback.integrations.supersonic;

import org.json.JSONObject;

public class TracebackSupersonic {

    /**
     * Same as initialize(null), since the overload never reads params.
     */
    public static void initialize() {
        initialize(null);
    }

    // params are accepted for API compatibility but not used
    public static void initialize(JSONObject params) {
        SupersonicIntegration.initialize();
    }
}
