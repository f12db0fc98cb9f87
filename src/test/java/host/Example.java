package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: does the AIR runtime's part for each extension, as ActionScript would call it, and
 * prints every return value and status event. Run it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void extensionA() throws Exception {
        System.out.println("Extension A: com.brirador.adid.AdvExtension");
        AirHost host = new AirHost("com.brirador.adid.AdvExtension");
        host.print = true;
        host.call("isSupported");
        host.call("isGoogleSupported");
        host.call("getAdvId");
        host.awaitEvent("AdvertisingId");
        host.call("command", "buildPlusOneButton");
        host.call("command", "initialize", "https://example.org/", 0);
        host.call("command", "setCoordinates", 40.0, 60.0);
        host.call("command", "getX");
        host.call("command", "getY");
        host.call("command", "setSize_Tall");
        host.call("command", "setAnnotation_Bubble");
        host.call("command", "getWidth");
        host.call("command", "getHeight");

        System.out.println("  the user clicks +1 and the +1 activity answers RESULT_OK");
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        FrameLayout layout = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        layout.getChildAt(0).performClick();
        ShadowActivity activity = shadowOf(host.activity);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        host.call("command", "remove");
        host.dispose();
    }
}
