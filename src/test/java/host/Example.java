/*
 * Drives three extensions and the SDK's Java API end to end, printing each call's result and every
 * status event rather than asserting. Methods run in name order: adidExtension,
 * tracebackExtension, tracebackJavaApi, vkExtension. Each extension test builds an AirHost with
 * print on, calls functions by name, or by class where the names aren't known, plays the user's
 * side by clicking views and delivering activity results, and disposes the host at the end.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adobe.fre.FREFunction;
import com.chartboost.sdk.CBImpressionActivity;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.brirador.vk.dialogs.DialogActivity;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.SdkState;
import com.dralatec.traceback.air.AddTagsFunction;
import com.dralatec.traceback.air.InitializeDralatecTracebackFunction;
import com.dralatec.traceback.air.RemoveTagsFunction;
import com.dralatec.traceback.air.SetDebugFunction;
import com.dralatec.traceback.integrations.chartboost.TracebackChartboost;
import com.dralatec.traceback.integrations.supersonic.TracebackSupersonic;
import com.supersonicads.sdk.controller.ControllerActivity;

import org.json.JSONObject;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The start: does the AIR runtime's part for each extension, as ActionScript would call it, and
 * prints every return value and status event. Run it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Example {

    @Test
    public void adidExtension() throws Exception {
        System.out.println("Extension com.brirador.adid.AdvExtension");
        AirHost host = new AirHost("com.brirador.adid.AdvExtension");
        host.print = true;
        host.call("isSupported");
        host.call("isGoogleSupported");
        host.call("getAdvId");
        // The ID comes as an AdvertisingId status event, awaited for up to five seconds.
        host.awaitEvent("AdvertisingId");
        // Every action goes through the one command function: its first argument names the action,
        // the rest are the action's parameters.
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
        // The last child of the content view is taken as the layout the extension added, and its
        // first child as the button to click.
        FrameLayout layout = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        layout.getChildAt(0).performClick();
        ShadowActivity activity = shadowOf(host.activity);
        // receiveResult answers the intent the click started, as if the +1 activity had finished
        // with RESULT_OK and no data.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        host.call("command", "remove");
        host.dispose();
    }

    @Test
    public void vkExtension() throws Exception {
        System.out.println("Extension com.brirador.vk.VKExtension");
        AirHost host = new AirHost("com.brirador.vk.VKExtension");
        host.print = true;
        host.call("isSupported");
        System.out.println("  the app is installed signed with a certificate");
        shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName())
                .signatures = new Signature[] {new Signature("308201a2")};
        host.call("command", "initialize", "5555");
        // The scopes travel as one ActionScript array, followed by two booleans.
        host.call("command", "authorize", new Object[] {"wall", "photos"}, false, false);

        System.out.println("  the user logs in to VK");
        ShadowActivity activity = shadowOf(host.activity);
        Intent token = new Intent().putExtra("access_token", "example-token").putExtra("user_id", "42");
        // The login activity's answer carries the token and the user ID as intent extras.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, token);
        host.call("isLoggedIn");
        host.call("command", "api", "users.get", new Object[] {"user_ids", "1", "fields", "photo_50"});
        // batchCalls takes all its calls as a single JSON string: an array of objects, each with a
        // method and its params.
        host.call("command", "batchCalls", "[{\"method\":\"users.get\",\"params\":{\"user_ids\":\"1\"}},"
                + "{\"method\":\"friends.get\",\"params\":{\"count\":5}}]");
        host.call("command", "share", "123_456", "Hello from the example", "Example", "https://example.org/");

        System.out.println("  DialogActivity shows the share dialog and the user presses Share");
        // The share command started DialogActivity for a result; building it from that intent
        // shows the dialog, whose positive button is then pressed.
        Robolectric.buildActivity(DialogActivity.class, activity.getNextStartedActivityForResult().intent).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted before the next call.
        host.idle();
        host.call("command", "consumePurchaseToVk", "receipt-1", 1, 990000.0, "RUB");
        // The purchase's outcome comes as a consumePurchaseToVk status event.
        host.awaitEvent("consumePurchaseToVk");
        host.call("command", "getUserCameFromVKStore");
        host.call("command", "logout");
        host.call("isLoggedIn");
        host.dispose();
    }

    @Test
    public void tracebackExtension() throws Exception {
        System.out.println("Extension com.dralatec.traceback.air.DralatecTracebackExtension");
        AirHost host = new AirHost("com.dralatec.traceback.air.DralatecTracebackExtension");
        host.print = true;
        // The functions are registered under names decoded at run time: each is taken by its class.
        Map<Class<?>, FREFunction> functions = new HashMap<Class<?>, FREFunction>();
        for (FREFunction function : host.functions.values()) {
            // getClass is the exact class, so each function is found only under its own class, not
            // a superclass.
            functions.put(function.getClass(), function);
        }
        host.call(functions.get(InitializeDralatecTracebackFunction.class), "example-app-id", "example-app-key");
        host.call(functions.get(SetDebugFunction.class), true);
        // "player" is given twice and kept once; the sorted TreeSet prints [level-5, player], then
        // [level-5] after the removal.
        host.call(functions.get(AddTagsFunction.class), (Object) new Object[] {"player", "level-5", "player"});
        System.out.println("  tags kept: " + keptTags(host));
        host.call(functions.get(RemoveTagsFunction.class), (Object) new Object[] {"player"});
        System.out.println("  tags kept: " + keptTags(host));
        host.call(functions.get(SetDebugFunction.class), false);
        host.dispose();
    }

    private static Set<String> keptTags(AirHost host) {
        return new TreeSet<String>(host.activity.getSharedPreferences("com.dralatec.traceback", Context.MODE_PRIVATE)
                .getStringSet("tags", new HashSet<String>()));
    }

    @Test
    public void tracebackJavaApi() throws Exception {
        System.out.println("The SDK's Java API for apps (TracebackChartboost, TracebackSupersonic)");
        // tracebackExtension, run earlier, initialized the same static SDK; reset returns it to a
        // fresh launch first.
        SdkState.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DralatecTraceback.getInstance().initialize(activity, "example-app-id", "example-app-key");
        for (final String name : new String[] {LocalEventConsts.EVENT_AD_DISPLAYED, LocalEventConsts.EVENT_AD_CLICKED,
                LocalEventConsts.EVENT_AD_CLOSED, LocalEventConsts.EVENT_VIDEO_COMPLETED,
                LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED, LocalEventConsts.EVENT_INTERSTITIAL_CLOSED}) {
            // One listener per event name, each closing over its name for the printed line.
            LocalEventManager.register(name, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... args) {
                    // Only the entries under the SDK's plain keys are printed.
                    StringBuilder line = new StringBuilder("  Traceback event " + name + " (" + data.length() + " entries)");
                    for (String key : new String[] {LocalEventConsts.EVENT_KEY_AD_TYPE, LocalEventConsts.EVENT_KEY_AD_HASH,
                            LocalEventConsts.EVENT_KEY_SIV, LocalEventConsts.EVENT_KEY_ACTIVITY}) {
                        // Keys missing from an event add nothing to the line, while the entry
                        // count printed covers all entries, shown or not.
                        line.append(data.has(key) ? " " + key + "=" + data.opt(key) : "");
                    }
                    System.out.println(line);
                }
            });
        }

        System.out.println("TracebackChartboost: the app starts Chartboost with its own delegate, then Traceback wraps it");
        // Chartboost is started and the app's delegate set before TracebackChartboost.initialize,
        // so the proxy can be installed at once.
        Chartboost.startWithAppId(activity, "example-chartboost-id", "example-signature");
        Chartboost.setDelegate(new ChartboostDelegate() {
            @Override
            public void didDisplayInterstitial(String location) {
                System.out.println("  app's delegate: didDisplayInterstitial " + location);
            }

            @Override
            public void didClickInterstitial(String location) {
                System.out.println("  app's delegate: didClickInterstitial " + location);
            }

            @Override
            public void didDismissInterstitial(String location) {
                System.out.println("  app's delegate: didDismissInterstitial " + location);
            }

            @Override
            public void didDisplayMoreApps(String location) {
                System.out.println("  app's delegate: didDisplayMoreApps " + location);
            }

            @Override
            public void didDismissMoreApps(String location) {
                System.out.println("  app's delegate: didDismissMoreApps " + location);
            }

            @Override
            public void didDisplayRewardedVideo(String location) {
                System.out.println("  app's delegate: didDisplayRewardedVideo " + location);
            }

            @Override
            public void didCompleteRewardedVideo(String location, int reward) {
                System.out.println("  app's delegate: didCompleteRewardedVideo " + location + " " + reward);
            }
        });
        TracebackChartboost.initialize(activity);
        System.out.println("  setTracebackDelegate(false) -> " + new TracebackChartboost().setTracebackDelegate(false));

        System.out.println("  the ad network shows an interstitial, the user clicks it and closes it");
        // The ad activity's setup posts the interstitial-displayed event; its destroy below posts
        // the closed one.
        ActivityController<CBImpressionActivity> ad = Robolectric.buildActivity(CBImpressionActivity.class).setup();
        // The delegate Chartboost holds now receives each callback, so both Traceback events and
        // the app delegate's lines print.
        ChartboostDelegate delegate = Chartboost.getDelegate();
        delegate.didDisplayInterstitial("Default");
        delegate.didClickInterstitial("Default");
        delegate.didDismissInterstitial("Default");
        ad.pause().stop().destroy();
        System.out.println("  the ad network shows more apps, then a rewarded video that is watched to the end");
        delegate.didDisplayMoreApps("Default");
        delegate.didDismissMoreApps("Default");
        delegate.didDisplayRewardedVideo("Default");
        delegate.didCompleteRewardedVideo("Default", 10);
        // The app's delegate doesn't override didDismissRewardedVideo, so it prints nothing of its
        // own for this callback.
        delegate.didDismissRewardedVideo("Default");

        System.out.println("TracebackSupersonic: Supersonic shows an ad and it is closed");
        TracebackSupersonic.initialize();
        // One chain takes ControllerActivity through its whole lifecycle, posting the shown and
        // closed events.
        Robolectric.buildActivity(ControllerActivity.class).setup().pause().stop().destroy();
    }
}
