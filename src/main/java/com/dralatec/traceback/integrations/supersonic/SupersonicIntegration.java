/*
 * initialize builds a description holding the ad activity's class name and an integration label,
 * then hands it to IntegrationUtils.setupActivityListener. ActivityListener later matches that
 * class name against started and destroyed activities and posts a copy of the description with the
 * shown and closed events. The static flag is set under the class lock, so repeated calls cannot
 * add a second watch, which would post every event twice.
 */
package com.dralatec.traceback.integrations.supersonic;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has the SDK's activity listener watch Supersonic's own ad activity, so that its start and its
 * end are reported as an interstitial shown and closed.
 */
public class SupersonicIntegration {

    private static final String TAG = "SupersonicIntegration";
    private static final String AD_ACTIVITY = "com.supersonicads.sdk.controller.ControllerActivity";

    private static boolean initialized = false;

    /** Only the first call does anything. */
    public static synchronized void initialize() {
        // The flag is set first, so even a call whose put failed is never retried.
        if (!initialized) {
            initialized = true;
            JSONObject activityInfo = new JSONObject();
            try {
                activityInfo.put(LocalEventConsts.EVENT_KEY_ACTIVITY, AD_ACTIVITY);
                activityInfo.put(LocalEventConsts.EVENT_KEY_INTEGRATION, "supersonic");
            } catch (JSONException e) {
                LogUtils.LogError(TAG, "activity info: " + e.getLocalizedMessage());
            }
            IntegrationUtils.setupActivityListener(activityInfo);
        }
    }
}
