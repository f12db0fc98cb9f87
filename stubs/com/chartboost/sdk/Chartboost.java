/* Stand-in for the Chartboost SDK, an ad service that can't be had here. */
package com.chartboost.sdk;

import android.app.Activity;

/**
 * The SDK: once the app starts it, the started SDK is held in a static field of type Chartboost.
 * The app's delegate hears the ad callbacks; with no ad server here, the app (or its example) plays
 * the ad network and calls them.
 */
public class Chartboost {

    private static Chartboost sharedChartboost;
    private static ChartboostDelegate delegate;

    /** The mediation network that shows Chartboost's ads, when there is one. */
    public static class CBMediation {
    }

    public static synchronized void startWithAppId(Activity activity, String appId, String appSignature) {
        if (sharedChartboost == null) {
            sharedChartboost = new Chartboost();
        }
    }

    public static ChartboostDelegate getDelegate() {
        return delegate;
    }

    public static void setDelegate(ChartboostDelegate newDelegate) {
        delegate = newDelegate;
    }

    public static String getSDKVersion() {
        // A fixed string in this stub; the real SDK returns its own version number.
        return "stand-in";
    }
}
