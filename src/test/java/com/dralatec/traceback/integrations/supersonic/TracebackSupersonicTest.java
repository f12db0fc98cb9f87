/*
 * Checks that TracebackSupersonic reports the Supersonic ad activity as an interstitial shown and
 * closed, with the activity's class name under the activity key, after the SDK is reset and
 * initialized on a fresh activity.
 */
package com.dralatec.traceback.integrations.supersonic;

import static com.dralatec.traceback.LocalEventConsts.EVENT_INTERSTITIAL_CLOSED;
import static com.dralatec.traceback.LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED;
import static com.dralatec.traceback.LocalEventConsts.EVENT_KEY_ACTIVITY;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.EventLog;
import com.dralatec.traceback.SdkState;
import com.supersonicads.sdk.controller.ControllerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TracebackSupersonicTest {

    @Test
    public void theAdActivityIsReportedOnceAsAnInterstitialShownAndClosed() throws Exception {
        SdkState.reset();
        DralatecTraceback.getInstance().initialize(Robolectric.buildActivity(Activity.class).setup().get(), "app-id", "app-key");
        EventLog events = new EventLog(EVENT_INTERSTITIAL_DISPLAYED, EVENT_INTERSTITIAL_CLOSED);
        TracebackSupersonic.initialize();
        // A second initialize must not add a second watcher: each event is expected exactly once.
        TracebackSupersonic.initialize();

        ActivityController<ControllerActivity> ad = Robolectric.buildActivity(ControllerActivity.class).setup();
        // Setup posts the displayed event; pause, stop and destroy post the closed one.
        ad.pause().stop().destroy();
        assertEquals(Arrays.asList(EVENT_INTERSTITIAL_DISPLAYED, EVENT_INTERSTITIAL_CLOSED), events.names);
        assertEquals(ControllerActivity.class.getName(), events.data.get(0).getString(EVENT_KEY_ACTIVITY));
    }
}
