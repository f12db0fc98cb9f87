/*
 * Checks how the traceback SDK watches the Chartboost ad SDK. TracebackChartboost wraps the app's
 * ChartboostDelegate in a proxy that posts a local event for ad callbacks and forwards each call
 * to the app's delegate; it also reports Chartboost's own ad activity as an interstitial shown and
 * closed. Each test starts from reset statics, with the SDK and Chartboost started on a fresh
 * activity and an EventLog built for the ad events, whose names and data the tests read. The app's
 * delegate must be set before TracebackChartboost.initialize for the proxy to be installed at
 * once.
 */
package com.dralatec.traceback.integrations.chartboost;

import static com.dralatec.traceback.LocalEventConsts.EVENT_AD_CLICKED;
import static com.dralatec.traceback.LocalEventConsts.EVENT_AD_CLOSED;
import static com.dralatec.traceback.LocalEventConsts.EVENT_AD_DISPLAYED;
import static com.dralatec.traceback.LocalEventConsts.EVENT_INTERSTITIAL_CLOSED;
import static com.dralatec.traceback.LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED;
import static com.dralatec.traceback.LocalEventConsts.EVENT_KEY_AD_HASH;
import static com.dralatec.traceback.LocalEventConsts.EVENT_KEY_AD_TYPE;
import static com.dralatec.traceback.LocalEventConsts.EVENT_KEY_SIV;
import static com.dralatec.traceback.LocalEventConsts.EVENT_VIDEO_COMPLETED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.chartboost.sdk.CBImpressionActivity;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.EventLog;
import com.dralatec.traceback.SdkState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TracebackChartboostTest {

    /** The app's own delegate: it keeps the callbacks it gets, and declines to display interstitials. */
    static class AppDelegate extends ChartboostDelegate {
        /**
         * Callbacks are kept as "kind location" strings, with the reward appended for completed
         * videos, so tests can compare the exact sequence the proxy forwarded.
         */
        final List<String> calls = new ArrayList<String>();

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            // Answering false lets a test see the app's decision pass through the proxy unchanged.
            return false;
        }

        @Override
        public void didDisplayInterstitial(String location) {
            calls.add("display " + location);
        }

        @Override
        public void didClickInterstitial(String location) {
            calls.add("click " + location);
        }

        @Override
        public void didDismissInterstitial(String location) {
            calls.add("dismiss " + location);
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            calls.add("complete " + location + " " + reward);
        }
    }

    private Activity activity;
    private EventLog events;
    private AppDelegate appDelegate;

    @Before
    public void start() throws Exception {
        SdkState.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DralatecTraceback.getInstance().initialize(activity, "app-id", "app-key");
        // Chartboost must be started for wrapping to happen at all; the test that resets again
        // without this call shows the app's delegate left alone.
        Chartboost.startWithAppId(activity, "chartboost-id", "chartboost-signature");
        events = new EventLog(EVENT_AD_DISPLAYED, EVENT_AD_CLICKED, EVENT_AD_CLOSED, EVENT_VIDEO_COMPLETED,
                EVENT_INTERSTITIAL_DISPLAYED, EVENT_INTERSTITIAL_CLOSED);
        appDelegate = new AppDelegate();
    }

    private static boolean hasValue(JSONObject data, Object value) {
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            // Matches a value under any key, as the tests don't name the key; Object.equals means
            // the type counts too, so Integer 25 matches only an Integer.
            if (value.equals(data.opt(keys.next()))) {
                return true;
            }
        }
        return false;
    }

    /** The app sets its delegate, then initializes TracebackChartboost; the delegate Chartboost then holds. */
    private ChartboostDelegate wrapAppDelegate() {
        Chartboost.setDelegate(appDelegate);
        TracebackChartboost.initialize(activity);
        // Returns whatever Chartboost holds after initialize, which is the proxy when wrapping
        // succeeded.
        return Chartboost.getDelegate();
    }

    @Test
    public void theAppsDelegateIsWrappedAndEachInterstitialCallbackPostsItsEvent() throws Exception {
        ChartboostDelegate proxy = wrapAppDelegate();
        assertNotSame(appDelegate, proxy);

        assertFalse(proxy.shouldDisplayInterstitial("Default"));
        proxy.didDisplayInterstitial("Default");
        proxy.didClickInterstitial("Default");
        proxy.didDismissInterstitial("Default");

        assertEquals(Arrays.asList(EVENT_AD_DISPLAYED, EVENT_AD_CLICKED, EVENT_AD_CLOSED), events.names);
        // All three events of one ad share one hash, taken from the first; each also carries the
        // ad type and Chartboost's SDK version.
        String hash = events.data.get(0).getString(EVENT_KEY_AD_HASH);
        for (JSONObject data : events.data) {
            assertEquals("interstitial", data.getString(EVENT_KEY_AD_TYPE));
            assertEquals(hash, data.getString(EVENT_KEY_AD_HASH));
            assertEquals(Chartboost.getSDKVersion(), data.getString(EVENT_KEY_SIV));
        }
        assertEquals(Arrays.asList("display Default", "click Default", "dismiss Default"), appDelegate.calls);
    }

    @Test
    public void moreAppsAndRewardedVideosPostTheirEventsWithTheReward() throws Exception {
        ChartboostDelegate proxy = wrapAppDelegate();
        proxy.didDisplayMoreApps("Wall");
        proxy.didClickMoreApps("Wall");
        proxy.didDismissMoreApps("Wall");
        // More-apps callbacks are reported with the ad type "app_wall".
        assertEquals("app_wall", events.last(EVENT_AD_CLOSED).getString(EVENT_KEY_AD_TYPE));

        proxy.didDisplayRewardedVideo("Video");
        proxy.didCompleteRewardedVideo("Video", 25);
        JSONObject rewarded = events.last(EVENT_VIDEO_COMPLETED);
        assertEquals("rewarded_video", rewarded.getString(EVENT_KEY_AD_TYPE));
        assertTrue(hasValue(rewarded, 25));
        // A reward of 25 appears among the event's values; a reward of 0 leaves that entry out, so
        // the unrewarded event has exactly one entry fewer.
        proxy.didCompleteRewardedVideo("Video", 0);
        JSONObject unrewarded = events.last(EVENT_VIDEO_COMPLETED);
        assertFalse(hasValue(unrewarded, 0));
        assertEquals(rewarded.length() - 1, unrewarded.length());
        // The app's delegate gets both completions, whatever the reward.
        assertEquals(Arrays.asList("complete Video 25", "complete Video 0"), appDelegate.calls);
    }

    @Test
    public void aDismissIsPostedOnlyOnceAfterADisplay() throws Exception {
        ChartboostDelegate proxy = wrapAppDelegate();
        // A dismiss with no display before it posts nothing but is still forwarded; so is the
        // second dismiss after one display, giving four forwarded calls against two events.
        proxy.didDismissInterstitial("Default");
        assertTrue(events.names.isEmpty());
        proxy.didDisplayInterstitial("Default");
        proxy.didDismissInterstitial("Default");
        proxy.didDismissInterstitial("Default");
        assertEquals(Arrays.asList(EVENT_AD_DISPLAYED, EVENT_AD_CLOSED), events.names);
        assertEquals(4, appDelegate.calls.size());
    }

    @Test
    public void aDelegateSetLaterIsWrappedOnTheNextActivityStart() throws Exception {
        TracebackChartboost.initialize(activity);
        // With no app delegate set, initialize installs nothing yet, and
        // setTracebackDelegate(false) answers false.
        assertNull(Chartboost.getDelegate());
        assertFalse(new TracebackChartboost().setTracebackDelegate(false));

        Chartboost.setDelegate(appDelegate);
        // Starting a second activity is what wraps the delegate set since initialize.
        Robolectric.buildActivity(Activity.class).setup();
        assertNotSame(appDelegate, Chartboost.getDelegate());
        Chartboost.getDelegate().didDisplayInterstitial("Default");
        assertEquals(Arrays.asList(EVENT_AD_DISPLAYED), events.names);
        assertEquals(Arrays.asList("display Default"), appDelegate.calls);
    }

    @Test
    public void withNoDelegateTheProxyIsInstalledOnceTheRetriesRunOut() throws Exception {
        TracebackChartboost.initialize(activity);
        // Ten seconds of main-looper time lets every scheduled retry run; once they run out, the
        // proxy is installed even with no app delegate to wrap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ChartboostDelegate proxy = Chartboost.getDelegate();
        // A further setTracebackDelegate(true) answers true and leaves the same proxy in place
        // rather than wrapping it again.
        assertTrue(new TracebackChartboost().setTracebackDelegate(true));
        assertSame(proxy, Chartboost.getDelegate());
        proxy.didDisplayInterstitial("Default");
        assertEquals(Arrays.asList(EVENT_AD_DISPLAYED), events.names);
    }

    @Test
    public void nothingIsWrappedWhileTheChartboostSdkIsNotStarted() throws Exception {
        // Undoes the Chartboost start done in start, then initializes the SDK again without it.
        SdkState.reset();
        DralatecTraceback.getInstance().initialize(activity, "app-id", "app-key");
        Chartboost.setDelegate(appDelegate);
        TracebackChartboost.initialize(activity);
        assertFalse(new TracebackChartboost().setTracebackDelegate(true));
        assertSame(appDelegate, Chartboost.getDelegate());
    }

    @Test
    public void theAdActivityIsReportedAsAnInterstitialShownAndClosed() throws Exception {
        TracebackChartboost.initialize(activity);
        // setup takes CBImpressionActivity through create, start and resume, which posts the
        // displayed event with the activity's class name among its data; pause, stop and destroy
        // then post the closed event.
        ActivityController<CBImpressionActivity> ad = Robolectric.buildActivity(CBImpressionActivity.class).setup();
        assertEquals(Arrays.asList(EVENT_INTERSTITIAL_DISPLAYED), events.names);
        assertTrue(hasValue(events.data.get(0), CBImpressionActivity.class.getName()));
        ad.pause().stop().destroy();
        assertEquals(Arrays.asList(EVENT_INTERSTITIAL_DISPLAYED, EVENT_INTERSTITIAL_CLOSED), events.names);
    }
}
