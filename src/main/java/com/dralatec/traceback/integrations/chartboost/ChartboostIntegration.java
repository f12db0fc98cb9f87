/*
 * Reports the Chartboost SDK's ad lifecycle callbacks as local events, adding ad data read from
 * the SDK through reflection. initialize sets up one shared instance, listens for activity starts
 * and layout changes, and runs DelegateChecker. Each of these paths calls setTracebackDelegate,
 * which wraps the app's ChartboostDelegate in ChartboostDelegateProxy once a Chartboost object can
 * be found. The proxy sends display, click, dismiss and reward callbacks to the static on*
 * handlers before forwarding them. Those handlers share per-ad state on the single instance, and
 * buildEventData turns that state into event payloads. Log texts and JSON keys are built at run
 * time by the decode methods from byte tables.
 */
package com.dralatec.traceback.integrations.chartboost;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.chartboost.sdk.CBImpressionActivity;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The proxy and every static handler act on the one instance returned by getInstance, so its
 * per-ad fields always describe the most recently displayed ad.
 */
public class ChartboostIntegration {
    
    /**
     * Created lazily by getInstance; initialize treats a null value here as the sign of its first
     * call.
     */
    private static ChartboostIntegration instance = null;
    /**
     * Read only by the outer decodeString. Entries are also passed as seed arguments at many call
     * sites, so changing one entry changes both decoded text and seed values.
     */
    private static final byte[] encodedStrings = {97, -85, 38, -9, 5, -15, 0, 39, -27, 1, 18, -34, 13, -1, -13, 1, 33, -47, 0, 39,
            -27, 3, -5, 3, -37, 7, -17, -2, 18, -13, 0, -4, -1, 43, -37, -6, 15, -13, -1, -1, 11, -11, 11, 8, -11, 43,
            -34, -17, 11, -13, 13, -11, -5, -45, 0, 3, -3, 82, -67, -15, 13, 4, -19, 11, -5, 7, 71, -69, -17, 17, -9,
            -6, 84, -74, -9, 4, 1, 52, 26, -5, 7, -17, -2, 18, -13, 0, -4, -1, -13, 13, 1, 33, -35, -18, 17, -13, -2,
            11, -10, 14, 1, 35, -47, 0, 39, -27, 1, 31, -47, 13, 4, -19, 11, -13, 17, 28, -27, -65, -3, 68, -67, -9, 3,
            6, -8, 6, 1, -45, 0, 3, -3, 82, -67, -15, 13, 4, -19, 11, -5, 7, 71, -83, 14, -15, -1, 5, 80, -80, 15, -17,
            17, -12, -6, 57, 26, -45, 0, 3, -3, 82, -67, -5, 3, 2, -8, 2, -5, 7, 71, -35, -37, 7, -17, -2, 18, -13, 0,
            -4, -1, 84, -73, -5, 5, -11, 11, 8, -11, 3, -17, 25, -19, 11, -6, 1, 78, -83, -1, 19, -19, -1, 2, 57, 26,
            -3, 35, -34, -17, 11, -13, 13, -11, -5, 43, -19, -12, 8, 43, 3, -12, -40, 52, -57, 37, 20, -25, -23, -30,
            73, -2, -73, -15, 13, 4, -19, 11, -13, 17, 13, -18, 22, -17, 14, -1, 19, -19, -1, 2, -18, -15, 0, 11, -5, 7,
            71, -78, 9, -18, 87, -35, -37, 7, -17, -2, 18, -13, 0, -4, -1, 84, -68, -1, -7, 7, -2, 6, -19, 15, 69, -87,
            5, 17, -15, 0, 11, -13, 6, 8, -6, 6, -2, -45, 0, 3, -3, 82, -71, 2, -15, 0, 11, -5, 7, 71, -65, -3, 68, -73,
            -5, 8, -9, 53, 26, 1, 22, -35, 12, 2, -19, 11, -6, 1, -12, 2, 63, -53, -5, 7, -17, -2, 18, -13, 0, -4, -1,
            70, -69, 15, -7, 61, -30, -29, 7, -16, 17, -17, 9, 4, -14, -86, 13, 5, -1, -10, 79, -67, -12, 2, -3, 4, 7,
            -15, 15, 1, -65, -3, 68, -68, -5, -10, 3, 4, 11, -24, 20, 1, -15, 13, 4, -19, 11, -13, 17, 6, -10, 5, -3, 5,
            -10, 5, -12, 2, 63, -53, -5, 7, -17, -2, 18, -13, 0, -4, -1, 70, -69, 15, -7, 61, -31, -34, 11, -1, -7, -45,
            0, 3, -3, 56, 26, -12, 2, 63, -53, -5, 7, -17, -2, 18, -13, 0, -4, -1, 70, 4, 0, 2, 1, 11, 33, -52, -30, 17,
            -2, -2, 3, 1, -2, -8, 40, -37, 7, -17, -2, 18, -13, 0, -4, -1, -5, -6, 15, -2, -11, 17, -19, 11, -6, 1, 35,
            -26, -20, -65, -3, 68, -67, -9, -3, -4, 14, 1, -19, -15, 2, 9, 4, -17, 17, 1, 68, -65, -15, 0, 39, -27, 42,
            26, 3, -6, 6, -3};
    /**
     * Fixed input to several decode calls and to one OR-ed index seed; it is never assigned.
     */
    private static int seed = 67;
    /**
     * Delay for the next DelegateChecker retry. It is doubled after each scheduled retry and never
     * reset, so every run of the checker shares it.
     */
    private static int retryDelayMs = 200;
    /**
     * Bound to the main looper, so every delayed retry runs on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single runnable that DelegateChecker.run reposts to itself.
     */
    private static Runnable delegateChecker = new DelegateChecker();
    /**
     * Sent under a decoded key in every event. It comes from shared preferences or a mediation
     * class and is kept once it is non-null.
     */
    private String cachedClassName;
    /**
     * Set by captureAdFields for the current display and reset to null on each display. It is
     * merged only into interstitial events.
     */
    private JSONObject adDetails;
    /**
     * Destination data found in the ad's WebView. It is cleared on each display and copied into
     * click, close and video-completed events.
     */
    private JSONObject pendingClickData;
    private String adName;
    /**
     * True from onAdDisplayed until the first onAdClosed. A second dismiss for the same display
     * therefore posts nothing, and handleWebView posts only while an ad is showing.
     */
    private boolean displayPending;
    /**
     * The application context, so the long-lived singleton holds no Activity; it is set only on
     * the first initialize call.
     */
    private Context appContext;
    /**
     * Type of the last displayed ad; it is read only when handleWebView posts an extra impression
     * event.
     */
    private Advertising.AdType currentAdType;
    /**
     * Random id of the current display, sent in hex so that all events of one display carry the
     * same value.
     */
    private int adHash;
    /**
     * Set once the decor-view listener is added and never reset, so on API 11 and later only the
     * first activity reached gets the listener.
     */
    private boolean layoutListenerAttached = false;
    /**
     * Hashes of payloads that findNewJsonPayload has already returned. It is never cleared, so the
     * same payload is reported only once per process.
     */
    private HashSet seenHashes = new HashSet();

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    private static synchronized ChartboostIntegration getInstance() {
        if (instance == null) {
            instance = new ChartboostIntegration();
        }
        return instance;
    }

    /**
     * Setup runs only while instance is null. Later calls only rerun the delegate check, and
     * because retryDelayMs is not reset, a call made after the delay reached 5000 ms forces the
     * install at once if the check fails.
     */
    public static void initialize(Context context, JSONObject params) {
        if (instance == null) {
            ChartboostIntegration integration = ChartboostIntegration.getInstance();
            integration.appContext = context.getApplicationContext();
            // Each activity start retries the install with retry true, which sets a proxy even
            // when the app has no delegate, and offers the activity to attachLayoutListener.
            LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_STARTED, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... args) {
                    ChartboostIntegration.getInstance().setTracebackDelegate(true);
                    // A null result from getParam skips only the listener step; the install
                    // attempt above has already run.
                    Activity activity = (Activity) getParam(0, args);
                    if (activity != null) {
                        attachLayoutListener(activity);
                    }
                }
        }             );
            // The calling activity may already be running, so it is covered here without waiting
            // for a start event.
            if (context instanceof Activity) {
                attachLayoutListener((Activity)context);
            }
            // Hands IntegrationUtils the activity info, which carries the class name of
            // CBImpressionActivity under a decoded key.
            IntegrationUtils.setupActivityListener(buildActivityInfo());
        }
        // Runs on every call. The first attempt runs on the calling thread, and later attempts go
        // through mainHandler.
        delegateChecker.run();
    }

    private static void attachLayoutListener(Activity activity) {
        if (!ChartboostIntegration.getInstance().layoutListenerAttached) {
            // addOnLayoutChangeListener exists only from API 11. Below that the flag stays false,
            // so later calls check again and also do nothing.
            if (Build.VERSION.SDK_INT >= 11) {
                ChartboostIntegration.getInstance().layoutListenerAttached = true;
                // Every layout change of the window re-checks the delegate, so a delegate the app
                // sets later is wrapped on the next layout pass.
                activity.getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        ChartboostIntegration.getInstance().setTracebackDelegate(true);
                    }
                }
              );
            }
        }
    }

    /**
     * On a JSONException the error is logged, and the object is returned with whatever entries
     * were put before the failure.
     */
    private static JSONObject buildActivityInfo() {
        JSONObject activityInfo = new JSONObject();
        try {
            activityInfo.put(decodeString(encodedStrings[197], encodedStrings[12], (short) 198), CBImpressionActivity.class.getName());
            activityInfo.put(decodeString(encodedStrings[40], encodedStrings[12], (short) 452), decodeString((short) 49, (byte) -encodedStrings[340], encodedStrings[197]));
        } catch (JSONException ex) {
            LogUtils.LogError(decodeString(encodedStrings[16], encodedStrings[189], (short) 427), decodeString((byte) -encodedStrings[17], encodedStrings[115], (short) 122) + ex + decodeString(encodedStrings[72], encodedStrings[163], (short) -encodedStrings[141]) + ex.getLocalizedMessage());
        }
        return activityInfo;
    }

    // Searches the object graph (up to 7 levels, skipping nested activities) for a JSONObject field not seen before
    private JSONObject findNewJsonPayload(Object obj, int nestingLevel, Set<Object> visitedObjects) {
        // The start object is depth 0, so depths 0 to 6 are searched and the fields of an object
        // at depth 7 are never read.
        if (nestingLevel == 7) {
            return null;
        }
        if (obj == null) {
            return null;
        }
        // visitedObjects is shared by the whole search. This stops cycles and also skips an object
        // already reached by another path.
        if (visitedObjects.contains(obj)) {
            return null;
        }
        // The root may be an Activity, but an activity found deeper is not entered.
        if (nestingLevel > 0 && obj instanceof Activity) {
            return null;
        }
        visitedObjects.add(obj);
        // Fields are tried in the order getFields returns them, and the first unseen payload ends
        // the whole search, including every outer level.
        for (Field field : IntegrationUtils.getFields(obj, true)) {
            JSONObject jsonFields;
            try {
                field.setAccessible(true);
                // Only fields declared exactly as JSONObject are inspected here; any other field
                // type goes to the branches below.
                if (field.getType().equals(JSONObject.class)) {
                    jsonFields = (JSONObject) field.get(obj);
                    if (jsonFields != null && jsonFields.has(decodeString(encodedStrings[9], encodedStrings[4], (short) (encodedStrings[4] | 0xe8)))) {
                        // The hash of one decoded-key string identifies a payload. A payload whose
                        // hash is already in seenHashes is skipped, and the search continues with
                        // the next field.
                        int hash = jsonFields.optString(decodeString(encodedStrings[197], encodedStrings[61], (short) (encodedStrings[61] | 0x178))).hashCode();
                        if (!seenHashes.contains(hash)) {
                            seenHashes.add(hash);
                            return jsonFields;
                        }
                    }
                    jsonFields = null;
                } else if (field.get(obj) instanceof WeakReference && ((WeakReference) field.get(obj)).get() != null) {
                    jsonFields = findNewJsonPayload(((WeakReference) field.get(obj)).get(), nestingLevel + 1, visitedObjects);
                } else if (field.get(obj) != null && field.get(obj).getClass().getName().startsWith(decodeString(encodedStrings[69], encodedStrings[99], (short) 413))) {
                    jsonFields = findNewJsonPayload(field.get(obj), nestingLevel + 1, visitedObjects);
                } else {
                    jsonFields = null;
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read is logged and skipped, and the loop moves on to the
                // next field.
                LogUtils.LogError(decodeString(encodedStrings[16], encodedStrings[189], (short) 427), decodeString((byte) -encodedStrings[17], encodedStrings[123], (short) (encodedStrings[123] | 0x191)) + e.getLocalizedMessage());
                continue;
            }
            if (jsonFields != null) {
                return jsonFields;
            }
        }
        return null;
    }

    /**
     * Returns true only when an SDK object was found and the current delegate is a proxy. With
     * retry false, an unset delegate is left alone, so only a delegate the app has already set is
     * wrapped. With retry true, a proxy around an empty delegate is installed.
     */
    public boolean setTracebackDelegate(boolean retry) {
        // If none of the three reflective lookups finds an SDK object, nothing is changed and
        // false is returned.
        if (findStaticChartboost() != null || findChartboostHolder() != null || findCBImpressionHolder() != null) {
            // An existing proxy is never wrapped again, which keeps each callback from being
            // reported twice.
            if ((Chartboost.getDelegate() == null && retry) || (Chartboost.getDelegate() != null && !(Chartboost.getDelegate() instanceof ChartboostDelegateProxy))) {
                LogUtils.LogDebug(decodeString(encodedStrings[16], encodedStrings[189], (short) 427), decodeString(encodedStrings[16], encodedStrings[2], (short) 242));
                // The current delegate, which may be null, becomes the proxy's target, so the app
                // still receives every callback.
                Chartboost.setDelegate(new ChartboostDelegateProxy(Chartboost.getDelegate()));
                // Posted only when a new proxy has just been installed.
                LocalEventManager.post(LocalEventConsts.EVENT_START_DISPLAY_TIMER, new JSONObject());
            }
            if (cachedClassName == null) {
                // Preferences are checked first, and reflection is the fallback. The reflected
                // value is cached in memory only. The app's context is the shared instance's, as
                // an app calls this on an instance of its own.
                cachedClassName = getInstance().appContext.getSharedPreferences(decodeString(encodedStrings[69], encodedStrings[123], encodedStrings[61]), 0).getString(decodeString(encodedStrings[197], encodedStrings[61], encodedStrings[6]), null);
                // If no mediation class is found, the value stays null and both lookups are
                // repeated on the next call.
                if (cachedClassName == null) {
                    Class mediationClass = findMediationClass();
                    if (mediationClass != null) {
                        cachedClassName = IntegrationUtils.getFirstString(mediationClass, decodeString(encodedStrings[189], encodedStrings[99], (short) (seed | 0x90)));
                        LogUtils.LogDebug(decodeString(encodedStrings[16], encodedStrings[189], (short) 427), decodeString((byte) -encodedStrings[11], (byte) -encodedStrings[342], (short) ((byte) -encodedStrings[342] | 0x1ca)) + cachedClassName);
                    }
                }
            }
            if (Chartboost.getDelegate() != null) {
                if (Chartboost.getDelegate() instanceof ChartboostDelegateProxy) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the first field declared in Chartboost whose type is Chartboost, as a static field.
     * Returns null when no such field exists or the read is refused.
     */
    private static Chartboost findStaticChartboost() {
        try {
            Field[] fields = Chartboost.class.getDeclaredFields();
            for (int j = 0; j < fields.length; j++) {
                if (fields[j].getType().equals(Chartboost.class)) {
                    fields[j].setAccessible(true);
                    // Only the first matching field is read, even when its value is null.
                    return (Chartboost) fields[j].get(null);
                }
            }
        } catch (IllegalAccessException e) {
            byte messageSeed = (byte) -encodedStrings[17];
            LogUtils.LogError(decodeString(encodedStrings[16], encodedStrings[189], (short) 427), decodeString(messageSeed, (byte) (messageSeed + 1), (short) 150) + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Reads, as a static field, the first Chartboost-typed field of the class that findHelperClass
     * returns. Returns null when there is no such class or field.
     */
    private static Object findChartboostHolder() {
        try {
            Class helperClass = findHelperClass(Chartboost.class);
            if (helperClass == null) {
                return null;
            }
            Field[] fields = helperClass.getDeclaredFields();
            for (Field field : fields) {
                if (field.getType().equals(Chartboost.class)) {
                    field.setAccessible(true);
                    return field.get(null);
                }
            }
        } catch (IllegalAccessException e) {
            byte messageSeed = (byte) -encodedStrings[17];
            LogUtils.LogError(decodeString(encodedStrings[16], encodedStrings[189], (short) 427), decodeString(messageSeed, (byte) (messageSeed + 1), (short) 150) + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Finds a helper class with a CBImpressionActivity field, then returns the static value of its
     * first field typed as that same helper class.
     */
    private static Object findCBImpressionHolder() {
        try {
            Class helperClass = findHelperClass(CBImpressionActivity.class);
            if (helperClass != null) {
                Field[] fields = helperClass.getDeclaredFields();
                for (Field field : fields) {
                    if (field.getType().equals(helperClass)) {
                        field.setAccessible(true);
                        return field.get(null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            byte messageSeed = (byte) -encodedStrings[17];
            LogUtils.LogError(decodeString(encodedStrings[16], encodedStrings[189], (short) 427), decodeString(messageSeed, (byte) (messageSeed + 1), (short) 150) + e.getLocalizedMessage());
        }
        return null;
    }

    // Scans the SDK's single-letter classes (a..z) for one that has a field of the given type
    private static Class findHelperClass(Class fieldType) {
        // Tries 26 class names, one per letter from a to z, and returns the first class in which
        // getFirstFieldOfType finds a field of fieldType. Missing classes are skipped.
        for (char c = 'a'; c <= 'z'; c = (char)(c + 1)) {
            try {
                // Each name is the Chartboost package name, then a decoded string, then the
                // letter.
                Class helperClass = Class.forName(Chartboost.class.getPackage().getName() + decodeString(encodedStrings[334], encodedStrings[6], (short) (encodedStrings[6] | 0x13c)) + c);
                if (IntegrationUtils.getFirstFieldOfType(helperClass, fieldType) != null) {
                    return helperClass;
                }
            } catch (ClassNotFoundException e) {
                // try the next letter
            }
        }
        return null;
    }

    /**
     * Same letter scan as findHelperClass, but it looks for a field of type
     * Chartboost.CBMediation.
     */
    private static Class findMediationClass() {
        for (char c = 'a'; c <= 'z'; c = (char)(c + 1)) {
            try {
                Class helperClass = Class.forName(Chartboost.class.getPackage().getName() + decodeString(encodedStrings[334], encodedStrings[6], (short) (encodedStrings[6] | 0x13c)) + c);
                if (IntegrationUtils.getFirstFieldOfType(helperClass, Chartboost.CBMediation.class) != null) {
                    return helperClass;
                }
            } catch (ClassNotFoundException e) {
                // try the next letter
            }
        }
        return null;
    }

    private void handleWebView(WebView webView) {
        // Each call starts a fresh search at depth 0 with an empty visited set, but a payload hash
        // found in an earlier search still blocks that payload through seenHashes.
        JSONObject webViewData = findNewJsonPayload(webView, 0, new HashSet());
        // pendingClickData is replaced only when the payload has the decoded key; otherwise it
        // keeps the null set by onAdDisplayed.
        if (webViewData != null && webViewData.has(decodeString(encodedStrings[43], encodedStrings[21], (short) -encodedStrings[342]))) {
            pendingClickData = new JSONObject();
            try {
                // If put throws, pendingClickData stays an empty object and is still used below.
                pendingClickData.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, webViewData.optString(decodeString(encodedStrings[43], encodedStrings[21], (short) -encodedStrings[342])));
            } catch (JSONException ex) {
                // ignored
            }
            if (displayPending) {
                // A copy is passed because buildEventData writes into its argument. Passing
                // pendingClickData itself would add the ad fields to the stored click data.
                LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, buildEventData(IntegrationUtils.copyJSONObject(pendingClickData), adHash, currentAdType, adName));
            }
        }
    }

    /**
     * Writes into extraData and returns that same object. For interstitials, adDetails is merged
     * first, so the fixed keys put afterwards replace entries with the same name. For example,
     * hash 3054 is sent as "bee".
     */
    private JSONObject buildEventData(JSONObject extraData, int hash, Advertising.AdType adType, String localAdName) {
        try {
            if (adType == Advertising.AdType.INTERSTITIAL) {
                if (adDetails != null) {
                    IntegrationUtils.copyJSONEntries(extraData, adDetails);
                }
            }
            // cachedClassName may still be null before setTracebackDelegate finds it; org.json's
            // put with a null value removes the key.
            extraData.put(decodeString(encodedStrings[69], encodedStrings[123], (short) -encodedStrings[98]), getInstance().cachedClassName);
            extraData.put(decodeString(encodedStrings[69], encodedStrings[255], (short) 307), localAdName);
            extraData.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType.getValue());
            extraData.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(hash));
            extraData.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decodeString(encodedStrings[69], encodedStrings[255], (short) -encodedStrings[73]));
            extraData.put(LocalEventConsts.EVENT_KEY_IV, decodeString((byte) seed, encodedStrings[61], (short) 490));
            try {
                // Catching Error covers linkage errors such as NoSuchMethodError from an SDK
                // without this method, and a decoded fallback value is used instead.
                extraData.put(LocalEventConsts.EVENT_KEY_SIV, Chartboost.getSDKVersion());
            } catch (Error e) {
                extraData.put(LocalEventConsts.EVENT_KEY_SIV, decodeString(encodedStrings[416], encodedStrings[4], (short) 280));
            }
        } catch (JSONException ex) {
            // The partly filled object is still returned after the error is logged.
            LogUtils.LogError(decodeString(encodedStrings[16], encodedStrings[189], (short) 427), decodeString((byte) -encodedStrings[17], encodedStrings[78], (short) 48) + ex.getLocalizedMessage());
        }
        return extraData;
    }

    private void captureAdFields(Advertising.AdType type) {
        // Only interstitials are handled. For other types, adDetails keeps the null that
        // onAdDisplayed set.
        if (type == Advertising.AdType.INTERSTITIAL) {
            Field cbImpressionField = IntegrationUtils.getFirstFieldWithPrefix(Chartboost.class, decodeString(encodedStrings[69], (byte) -encodedStrings[225], (short) 384));
            if (cbImpressionField != null) {
                try {
                    cbImpressionField.setAccessible(true);
                    Object receiver = null;
                    // A null receiver reads the field as static when a static Chartboost instance
                    // exists; otherwise the holder object from findChartboostHolder is the
                    // receiver.
                    if (findStaticChartboost() == null) {
                        receiver = findChartboostHolder();
                    }
                    Object impressionObj = cbImpressionField.get(receiver);
                    if (impressionObj != null) {
                        Field webDataField = IntegrationUtils.getFirstFieldWithPrefix(impressionObj.getClass(), decodeString(encodedStrings[69], (byte) -encodedStrings[8], (short) 316));
                        if (webDataField != null) {
                            try {
                                webDataField.setAccessible(true);
                                Object webData = webDataField.get(impressionObj);
                                // The field's toString text is parsed as JSON. A null field or
                                // non-JSON text throws, and the inner catch logs it.
                                JSONObject webJson = new JSONObject(webData.toString());
                                // optInt gives 0 for a missing key, so data without the decoded
                                // integer key, or with any value other than 200, leaves adDetails
                                // null.
                                if (webJson.optInt(decodeString(encodedStrings[9], encodedStrings[4], (short) (encodedStrings[4] | 0xe8))) == 200) {
                                    // adDetails exists before its entries are put. A missing key
                                    // makes getString throw partway, and buildEventData still
                                    // merges the partly filled object.
                                    adDetails = new JSONObject();
                                    adDetails.put(decodeString(encodedStrings[69], (byte) -encodedStrings[342], (short) -encodedStrings[1]), webJson.getString(decodeString(encodedStrings[6], encodedStrings[9], encodedStrings[13])));
                                    adDetails.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, webJson.getString(decodeString(encodedStrings[43], encodedStrings[21], (short) -encodedStrings[342])));
                                    // The same decoded value supplies both the destination URL
                                    // and, through extractPackageNameFromString, the ad package.
                                    adDetails.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE, IntegrationUtils.extractPackageNameFromString(webJson.getString(decodeString(encodedStrings[43], encodedStrings[21], (short) -encodedStrings[342]))));
                                    // Parses a nested JSON object stored as a string and takes one
                                    // string value from it.
                                    adDetails.put(decodeString(encodedStrings[69], encodedStrings[40], (short) 101), new JSONObject(webJson.getString(decodeString(encodedStrings[69], encodedStrings[25], (short) 225))).getString(decodeString(encodedStrings[69], (byte) -encodedStrings[98], (short) 370)));
                                }
                            } catch (Exception e) {
                                LogUtils.LogError(decodeString(encodedStrings[16], encodedStrings[189], (short) 427), decodeString((byte) -encodedStrings[17], encodedStrings[239], (short) 285) + e.getLocalizedMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.LogError(decodeString(encodedStrings[16], encodedStrings[189], (short) 427), decodeString((byte) -encodedStrings[17], encodedStrings[239], (short) 285) + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Called from dismiss callbacks. displayPending limits it to one post per display, and the
     * click data is copied into a new object so buildEventData does not change the stored data.
     */
    static void onAdClosed(ChartboostIntegration integration, Advertising.AdType type, String location) {
        if (integration.displayPending) {
            LogUtils.LogDebug(decodeString(encodedStrings[16], encodedStrings[189], (short) 427), type + decodeString(encodedStrings[72], encodedStrings[255], (short) 465));
            integration.displayPending = false;
            JSONObject clickData = new JSONObject();
            if (integration.pendingClickData != null) {
                IntegrationUtils.copyJSONEntries(clickData, integration.pendingClickData);
            }
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, integration.buildEventData(clickData, integration.adHash, type, location));
        }
    }

    /**
     * Posts for every click with no displayPending check, using the adHash of the last display.
     * Before any display the hash is 0 and is sent as "0".
     */
    static void onAdClicked(ChartboostIntegration integration, Advertising.AdType type, String location) {
        LogUtils.LogDebug(decodeString(encodedStrings[16], encodedStrings[189], (short) 427), type + decodeString(encodedStrings[72], (byte) -encodedStrings[98], (short) 112));
        JSONObject clickData = new JSONObject();
        if (integration.pendingClickData != null) {
            IntegrationUtils.copyJSONEntries(clickData, integration.pendingClickData);
        }
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, integration.buildEventData(clickData, integration.adHash, type, location));
    }

    static void onAdDisplayed(ChartboostIntegration integration, Advertising.AdType type, String location) {
        LogUtils.LogDebug(decodeString(encodedStrings[16], encodedStrings[189], (short) 427), type + decodeString(encodedStrings[72], encodedStrings[315], (short) 358));
        // State is reset before captureAdFields and the display event, because buildEventData
        // reads adDetails. displayPending is already true when handleWebView runs last, so a
        // payload found there is posted at once.
        integration.displayPending = true;
        integration.currentAdType = type;
        // Math.random is below 1, so the id falls in 0 to 2147483646. For example, 0.5 gives
        // 1073741823, which is sent as "3fffffff".
        integration.adHash = (int) (Math.random() * 2.147483647E09);
        integration.adName = location;
        integration.adDetails = null;
        integration.captureAdFields(type);
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, integration.buildEventData(new JSONObject(), integration.adHash, type, location));
        // Posted only when captureAdFields found a destination URL. Its payload matches the
        // display event's, since both are built by buildEventData with the same adDetails.
        if (integration.adDetails != null && integration.adDetails.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL)) {
            LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, integration.buildEventData(new JSONObject(), integration.adHash, type, location));
        }
        // Drops click data left from the previous ad before this ad's WebView is scanned.
        integration.pendingClickData = null;
        WebView adWebView = IntegrationUtils.getAdWebViewFromActivity(IntegrationUtils.getCurrentActivity(), -1, null);
        // Without a WebView, pendingClickData stays null for this display.
        if (adWebView != null) {
            integration.handleWebView(adWebView);
        }
    }

    /**
     * The reward is added only when it is positive. pendingClickData is merged last, so its
     * entries replace any keys with the same name.
     */
    static void onVideoCompleted(ChartboostIntegration integration, Advertising.AdType type, String location, int reward) {
        LogUtils.LogDebug(decodeString(encodedStrings[16], encodedStrings[189], (short) 427), type + decodeString(encodedStrings[72], encodedStrings[36], (short) (seed | 0x114)));
        JSONObject eventData = integration.buildEventData(new JSONObject(), integration.adHash, type, location);
        if (reward > 0) {
            try {
                eventData.put(decodeString(encodedStrings[163], encodedStrings[4], (short) 232), reward);
            } catch (JSONException e) {
                // ignored
            }
        }
        if (integration.pendingClickData != null) {
            IntegrationUtils.copyJSONEntries(eventData, integration.pendingClickData);
        }
        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, eventData);
    }

    // Decodes an obfuscated string from the encoded table
    private static String decodeString(short valueSeed, byte lengthSeed, short indexSeed) {
        // The output length is lengthSeed + 1. The first byte is 116 - valueSeed. Each next byte
        // subtracts the next table entry, starting at index indexSeed + 5.
        byte[] decoded = new byte[lengthSeed + 1];
        // For example, valueSeed 16 gives a first byte of 100, and lengthSeed 2 gives 3 bytes that
        // use the table entries at indexSeed + 5 and indexSeed + 6.
        int value = 116 - valueSeed;
        int sourceIndex = indexSeed + 4;
        int i = 0;
        while (true) {
            // sourceIndex advances before the length check, so the final pass moves it without
            // reading a table entry.
            sourceIndex++;
            decoded[i] = (byte) value;
            if (i == decoded.length - 1) {
                break;
            }
            i++;
            value -= encodedStrings[sourceIndex];
        }
        // The String(byte[], int) constructor with high byte 0 maps each byte to one char from 0
        // to 255, with no charset involved; intern returns the pooled copy.
        return new String(decoded, 0).intern();
    }

    // Installs the delegate proxy, retrying with a doubling delay until it is forced after 5 seconds
    private static final class DelegateChecker implements Runnable {
        /**
         * Read only by decode below; entries 33 and 38 also serve as seeds in run.
         */
        private static final byte[] encodedLogStrings = {47, -8, 107, 63, -46, -8, 10, -11, -10, 2, 66, -40, -42, 2, -22, -7, 13, -18,
                -5, -9, -6, 79, -78, -10, -11, 10, -7, -16, 12, -24, 6, -11, -4, -1, -5, -3, -4, 6, 28, -57, -35, 12,
                -7, -7, -2, -4, -7, -13, 35, -42, 2, -22, -7, 13, -18, -5, -9, -6};

        @Override
        public void run() {
            // The early attempts pass retry false, so a delegate the app sets during the wait is
            // wrapped instead of a proxy around an empty delegate being installed first.
            if (!ChartboostIntegration.getInstance().setTracebackDelegate(false)) {
                if (retryDelayMs < 5000) {
                    // Retries wait 200, 400, 800, 1600 and 3200 ms. The doubled value 6400 ends
                    // the loop, so the forced install comes on the sixth run, about 6.2 seconds
                    // after the first.
                    mainHandler.postDelayed(this, retryDelayMs);
                    retryDelayMs <<= 1;
                } else {
                    byte tagSeed = (byte) (encodedLogStrings[33] + 1);
                    String tag = decode(encodedLogStrings[38], tagSeed, tagSeed).intern();
                    byte messageIndexSeed = encodedLogStrings[33];
                    byte messageSeed = (byte) -messageIndexSeed;
                    LogUtils.LogDebug(tag, decode(messageIndexSeed, messageSeed, messageSeed).intern());
                    // The result of this forced call is not checked and nothing is rescheduled. If
                    // no SDK object exists yet, later activity starts and layout changes keep
                    // trying.
                    ChartboostIntegration.getInstance().setTracebackDelegate(true);
                }
            }
        }

        private static String decode(short indexSeed, int valueSeed, int lengthSeed) {
            // The output length is lengthSeed * 4 + 26. Each byte after the first subtracts the next
            // table entry plus 5.
            byte[] decoded = new byte[lengthSeed * 4 + 26];
            // For example, valueSeed 2 gives a first byte of 57, lengthSeed 1 gives 30 bytes, and
            // reading starts at index indexSeed + 5.
            int value = 83 - valueSeed * 13;
            int index = indexSeed + 4;
            int i = 0;
            while (true) {
                decoded[i] = (byte) value;
                if (i == decoded.length - 1) {
                    // Returns as soon as the last byte is written, so the table is never read past
                    // the string's end; each byte becomes one char from 0 to 255.
                    return new String(decoded, 0);
                }
                index++;
                value = value - encodedLogStrings[index] - 5;
                i++;
            }
        }
    }

    /**
     * Forwards every callback to the wrapped delegate. Display, click, dismiss and
     * reward-completion callbacks for interstitial, app-wall and rewarded-video ads first go to
     * the static handlers on the shared instance. Close callbacks only forward, so a closed ad is
     * reported from its dismiss callback.
     */
    private static final class ChartboostDelegateProxy extends ChartboostDelegate {
        /**
         * Read only by this class's decodeString; entry 21 also seeds the decoded method name.
         */
        private static final byte[] encodedMethodNames = {82, 2, -117, 43, 6, -4, -19, 18, 21, -1, -13, -33, 42, -2, -5, 9, -36, 42, 4,
                -46, 45, 0, -7, 4, 10, -4, -11, 20, -10, 7, 0};

        /**
         * Never null after construction.
         */
        private ChartboostDelegate delegate;

        public ChartboostDelegateProxy(final ChartboostDelegate delegate) {
            this.delegate = delegate;
            if (this.delegate == null) {
                // An empty anonymous delegate stands in for a missing one, so forwarding needs no
                // null checks, and its methods keep ChartboostDelegate's default behaviour.
                this.delegate = new ChartboostDelegate() {};
            }
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            return delegate.shouldRequestInterstitial(location);
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            return delegate.shouldDisplayInterstitial(location);
        }

        @Override
        public void didCacheInterstitial(String location) {
            delegate.didCacheInterstitial(location);
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            delegate.didFailToLoadInterstitial(location, error);
        }

        @Override
        public void didDismissInterstitial(String location) {
            // The handler runs before forwarding, so if it throws, the app delegate is not called
            // for this dismiss.
            ChartboostIntegration.onAdClosed(ChartboostIntegration.getInstance(), Advertising.AdType.INTERSTITIAL, location);
            delegate.didDismissInterstitial(location);
        }

        @Override
        public void didCloseInterstitial(String location) {
            delegate.didCloseInterstitial(location);
        }

        @Override
        public void didClickInterstitial(String location) {
            ChartboostIntegration.onAdClicked(ChartboostIntegration.getInstance(), Advertising.AdType.INTERSTITIAL, location);
            delegate.didClickInterstitial(location);
        }

        @Override
        public void didDisplayInterstitial(String location) {
            // The display is recorded before the app delegate sees it, so the new adHash is
            // already in place for any click that follows.
            ChartboostIntegration.onAdDisplayed(ChartboostIntegration.getInstance(), Advertising.AdType.INTERSTITIAL, location);
            delegate.didDisplayInterstitial(location);
        }

        @Override
        public boolean shouldRequestMoreApps(String location) {
            return delegate.shouldRequestMoreApps(location);
        }

        @Override
        public void didCacheMoreApps(String location) {
            delegate.didCacheMoreApps(location);
        }

        @Override
        public boolean shouldDisplayMoreApps(String location) {
            return delegate.shouldDisplayMoreApps(location);
        }

        @Override
        public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
            delegate.didFailToLoadMoreApps(location, error);
        }

        @Override
        public void didDismissMoreApps(String location) {
            ChartboostIntegration.onAdClosed(ChartboostIntegration.getInstance(), Advertising.AdType.APP_WALL, location);
            delegate.didDismissMoreApps(location);
        }

        @Override
        public void didCloseMoreApps(String location) {
            delegate.didCloseMoreApps(location);
        }

        @Override
        public void didClickMoreApps(String location) {
            ChartboostIntegration.onAdClicked(ChartboostIntegration.getInstance(), Advertising.AdType.APP_WALL, location);
            delegate.didClickMoreApps(location);
        }

        @Override
        public void didDisplayMoreApps(String location) {
            ChartboostIntegration.onAdDisplayed(ChartboostIntegration.getInstance(), Advertising.AdType.APP_WALL, location);
            delegate.didDisplayMoreApps(location);
        }

        @Override
        public void didFailToRecordClick(String location, CBError.CBClickError error) {
            delegate.didFailToRecordClick(location, error);
        }

        public void didPauseClickForConfirmation() {
            try {
                Class delegateClass = delegate.getClass();
                byte nameSeed = encodedMethodNames[21];
                delegateClass.getDeclaredMethod(decodeString(nameSeed, nameSeed, nameSeed).intern()).invoke(this.delegate);
            } catch (Throwable error) {
            }
        }

        /**
         * The same reflective forwarding for the variant that takes an Activity, matched by its
         * single Activity parameter.
         */
        public void didPauseClickForConfirmation(Activity activity) {
            try {
                Class delegateClass = delegate.getClass();
                byte nameSeed = encodedMethodNames[21];
                delegateClass.getDeclaredMethod(decodeString(nameSeed, nameSeed, nameSeed).intern(), Activity.class).invoke(delegate, activity);
            } catch (Throwable error) {
            }
        }

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            return delegate.shouldDisplayRewardedVideo(location);
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            delegate.didCacheRewardedVideo(location);
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            delegate.didFailToLoadRewardedVideo(location, error);
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            ChartboostIntegration.onAdClosed(ChartboostIntegration.getInstance(), Advertising.AdType.REWARDED_VIDEO, location);
            delegate.didDismissRewardedVideo(location);
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            delegate.didCloseRewardedVideo(location);
        }

        @Override
        public void didClickRewardedVideo(String location) {
            ChartboostIntegration.onAdClicked(ChartboostIntegration.getInstance(), Advertising.AdType.REWARDED_VIDEO, location);
            delegate.didClickRewardedVideo(location);
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            // The reward count passes unchanged to onVideoCompleted, which adds it to the event
            // only when it is positive.
            ChartboostIntegration.onVideoCompleted(ChartboostIntegration.getInstance(), Advertising.AdType.REWARDED_VIDEO, location, reward);
            delegate.didCompleteRewardedVideo(location, reward);
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            ChartboostIntegration.onAdDisplayed(ChartboostIntegration.getInstance(), Advertising.AdType.REWARDED_VIDEO, location);
            delegate.didDisplayRewardedVideo(location);
        }

        @Override
        public void willDisplayVideo(String location) {
            delegate.willDisplayVideo(location);
        }

        @Override
        public void didCacheInPlay(String location) {
            delegate.didCacheInPlay(location);
        }

        @Override
        public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
            delegate.didFailToLoadInPlay(location, error);
        }

        /**
         * Only forwards; initialization is not reported as an event.
         */
        @Override
        public void didInitialize() {
            delegate.didInitialize();
        }

        /**
         * For example, valueSeed 0 gives a first byte of 100, lengthSeed 0 gives 28 bytes, and
         * indexSeed 0 starts reading at index 4.
         */
        private static String decodeString(byte valueSeed, byte lengthSeed, byte indexSeed) {
            // The output length is lengthSeed * 3 + 28. The first byte is valueSeed * 3 + 100, and
            // reading starts at index indexSeed * 3 + 4. Each step adds the table entry minus 1.
            byte[] decoded = new byte[lengthSeed * 3 + 28];
            int i = 0;
            int value = valueSeed * 3 + 100;
            int index = indexSeed * 3 + 4;
            for (;;) {
                decoded[i] = (byte) value;
                if (++i == decoded.length) break;
                value = encodedMethodNames[index] + value - 1;
                ++index;
            }
            // Uses the same high-byte-0 String constructor, so each byte maps to one char from 0
            // to 255.
            return new String(decoded, 0);
        }
    }
}
