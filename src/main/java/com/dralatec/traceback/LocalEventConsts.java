/*
 * Event names are matched by exact string in LocalEventManager's map, so a listener registered
 * under a misspelled name never hears anything, and no error is raised.
 */
package com.dralatec.traceback;

/** Names of the SDK's events (LocalEventManager) and keys of their data. */
public class LocalEventConsts {

    public static final String EVENT_ACTIVITY_STARTED = "activity_started";
    public static final String EVENT_INTERSTITIAL_DISPLAYED = "interstitial_displayed";
    public static final String EVENT_INTERSTITIAL_CLOSED = "interstitial_closed";
    public static final String EVENT_START_DISPLAY_TIMER = "start_display_timer";
    public static final String EVENT_AD_DISPLAYED = "ad_displayed";
    public static final String EVENT_IMP_EXTRA = "imp_extra";
    public static final String EVENT_AD_CLICKED = "ad_clicked";
    public static final String EVENT_AD_CLOSED = "ad_closed";
    public static final String EVENT_VIDEO_COMPLETED = "video_completed";

    /**
     * Keys into event data. SupersonicIntegration stores its ad activity's class name under
     * EVENT_KEY_ACTIVITY, and ActivityListener matches that value against started and destroyed
     * activities.
     */
    public static final String EVENT_KEY_ACTIVITY = "activity";
    public static final String EVENT_KEY_AD_TYPE = "ad_type";
    public static final String EVENT_KEY_AD_HASH = "ad_hash";
    public static final String EVENT_KEY_AD_PACKAGE = "ad_package";
    public static final String EVENT_KEY_DESTINATION_URL = "destination_url";
    public static final String EVENT_KEY_INTEGRATION = "integration";
    /** The integration's version. */
    public static final String EVENT_KEY_IV = "iv";
    /** The ad network SDK's version. */
    public static final String EVENT_KEY_SIV = "siv";
}
