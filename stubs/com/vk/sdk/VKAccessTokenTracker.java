/* Stand-in for the VK SDK (VK sign-in, social API and billing), a service that can't be had here. */
package com.vk.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hears each change of the session's token once tracking started. */
public abstract class VKAccessTokenTracker {

    private static final List<VKAccessTokenTracker> TRACKING = new CopyOnWriteArrayList<VKAccessTokenTracker>();

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        if (!TRACKING.contains(this)) {
            TRACKING.add(this);
        }
    }

    static void tokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
        for (VKAccessTokenTracker tracker : TRACKING) {
            tracker.onVKAccessTokenChanged(oldToken, newToken);
        }
    }
}
