/*
 * Robolectric tests that drive com.brirador.adid.AdvExtension through an AirHost, calling
 * functions by name and reading the events it dispatches. They check that getAdvId answers later
 * with the same id each time. They check that the PlusOneButton commands keep at most one button
 * in the activity's content, place and size it, start the initialized URL for result on a click,
 * and turn results for request code 0 into GPLUS_BTN_EVENT levels. Each test builds its own host
 * and disposes it afterwards.
 */
package com.brirador.adid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.plus.PlusOneButton;

import host.AirHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdvExtensionTest {

    private AirHost host;

    @Before
    public void start() throws Exception {
        // Created per test and disposed in stop, so each test works on its own host and activity.
        host = new AirHost("com.brirador.adid.AdvExtension");
    }

    @After
    public void stop() {
        host.dispose();
    }

    private double number(String command) throws Exception {
        // Reads a command's answer as a number; the position and size getters are compared as
        // doubles.
        return host.call("command", command).getAsDouble();
    }

    /** The +1 buttons that hang in the activity's content. */
    private int buttonsShown() {
        // Counts only PlusOneButtons that sit directly in a FrameLayout child of content; a button
        // placed any other way is not counted.
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        int buttons = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FrameLayout) {
                FrameLayout layout = (FrameLayout) content.getChildAt(i);
                for (int j = 0; j < layout.getChildCount(); j++) {
                    buttons += layout.getChildAt(j) instanceof PlusOneButton ? 1 : 0;
                }
            }
        }
        return buttons;
    }

    /**
     * Assumes the button's FrameLayout is content's last child and the button is that layout's
     * first child; otherwise a cast fails.
     */
    private PlusOneButton button() {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        FrameLayout layout = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        return (PlusOneButton) layout.getChildAt(0);
    }

    @Test
    public void getAdvIdAnswersLaterWithTheSameIdEachTime() throws Exception {
        // The first call answers null at once, and the id comes as an AdvertisingId event. events
        // is cleared so the second awaitEvent cannot match the first event.
        assertNull(host.call("getAdvId"));
        String id = host.awaitEvent("AdvertisingId");
        assertNotNull(id);
        host.events.clear();
        host.call("getAdvId");
        assertEquals(id, host.awaitEvent("AdvertisingId"));
    }

    @Test
    public void buildPlusOneButtonShowsOneButtonOverTheActivity() throws Exception {
        assertEquals("buildPlusOneButton", host.call("command", "buildPlusOneButton").getAsString());
        assertEquals(1, buttonsShown());
        // A second build must replace the button, not stack another, so the count stays 1.
        host.call("command", "buildPlusOneButton");
        assertEquals(1, buttonsShown());
    }

    @Test
    public void aClickStartsTheInitializedUrlWithItsRequestCode() throws Exception {
        host.call("command", "buildPlusOneButton");
        // The request code and URL given to initialize must reach the started intent unchanged, as
        // its request code and its data.
        assertEquals("initialize", host.call("command", "initialize", "https://example.org/page", 7).getAsString());
        button().performClick();
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals("https://example.org/page", started.intent.getDataString());
    }

    @Test
    public void setCoordinatesPlacesTheButtonAndItHasASize() throws Exception {
        host.call("command", "buildPlusOneButton");
        assertEquals("setCoordinates", host.call("command", "setCoordinates", 30.0, 45.0).getAsString());
        assertEquals(30.0, number("getX"), 0);
        assertEquals(45.0, number("getY"), 0);
        // getWidth and getHeight answer the right and bottom edges, not the size: x 30 with a
        // button w wide gives 30 + w.
        assertEquals(30 + button().getWidth(), number("getWidth"), 0);
        assertEquals(45 + button().getHeight(), number("getHeight"), 0);
        assertTrue(button().getWidth() > 0);
    }

    @Test
    public void styleCommandsChangeTheButtonsSize() throws Exception {
        host.call("command", "buildPlusOneButton");
        // Read right after build; the final asserts return to Standard and Inline and get these
        // values back, so those are the build's defaults.
        double standardHeight = number("getHeight");
        double inlineWidth = number("getWidth");
        assertEquals("setSize_Small", host.call("command", "setSize_Small").getAsString());
        double smallHeight = number("getHeight");
        host.call("command", "setSize_Medium");
        double mediumHeight = number("getHeight");
        host.call("command", "setSize_Tall");
        double tallHeight = number("getHeight");
        // Height order: Small < Medium < Standard < Tall.
        assertTrue(smallHeight < mediumHeight && mediumHeight < standardHeight && standardHeight < tallHeight);
        host.call("command", "setSize_Standard");
        assertEquals(standardHeight, number("getHeight"), 0);

        assertEquals("setAnnotation_Bubble", host.call("command", "setAnnotation_Bubble").getAsString());
        double bubbleWidth = number("getWidth");
        host.call("command", "setAnnotation_None");
        double noneWidth = number("getWidth");
        // With x unchanged, right-edge order None < Bubble < Inline is the width order.
        assertTrue(noneWidth < bubbleWidth && bubbleWidth < inlineWidth);
        host.call("command", "setAnnotation_Inline");
        assertEquals(inlineWidth, number("getWidth"), 0);
    }

    @Test
    public void removeTakesTheButtonAwayAndIsHarmlessBeforeAnyBuild() throws Exception {
        // remove before any build still answers "remove" instead of failing.
        assertEquals("remove", host.call("command", "remove").getAsString());
        host.call("command", "buildPlusOneButton");
        host.call("command", "remove");
        assertEquals(0, buttonsShown());
    }

    /** A click on the button, whose activity answers with resultCode. */
    private void clickAndAnswer(int resultCode) {
        // Each click starts one activity for result; answering with that same intent hands
        // resultCode back to the host activity.
        button().performClick();
        ShadowActivity shadow = shadowOf(host.activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, null);
    }

    @Test
    public void thePlusOneResultForRequestCodeZeroIsAnEvent() throws Exception {
        host.call("command", "buildPlusOneButton");
        host.call("command", "initialize", "https://example.org/page", 0);
        clickAndAnswer(Activity.RESULT_OK);
        clickAndAnswer(Activity.RESULT_CANCELED);
        // Two answers must yield success then cancel, in that order.
        assertEquals(Arrays.asList("success", "cancel"), host.levels("GPLUS_BTN_EVENT"));
    }

    @Test
    public void aResultForAnotherRequestCodeDispatchesNothing() throws Exception {
        host.call("command", "buildPlusOneButton");
        host.call("command", "initialize", "https://example.org/page", 3);
        clickAndAnswer(Activity.RESULT_OK);
        // Only request code 0 becomes an event, so code 3 leaves events empty.
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void isSupportedAndIsGoogleSupportedAreTrue() throws Exception {
        // Both support checks must answer true.
        assertTrue(host.call("isSupported").getAsBool());
        assertTrue(host.call("isGoogleSupported").getAsBool());
    }
}
