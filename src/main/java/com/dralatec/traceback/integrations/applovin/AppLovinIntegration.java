/*
 * Hooks into AppLovin ad objects through reflection and reports their lifecycle to
 * LocalEventManager. wrapActivityAdView and wrapInterstitialActivity swap the SDK's display,
 * click, video and reward listeners for wrapper classes, and each wrapper posts events before or
 * alongside calling the listener it replaced. The static on* helpers and the wrappers share the
 * per-ad fields of the one instance that registerListeners creates, and they must run in order: a
 * display first sets currentAd or viewAd, and only then can clicks, rewards and closes find an ad.
 * A close clears that state for the next ad, and impression data is posted at most once per ad
 * through scheduleImpression.
 */
package com.dralatec.traceback.integrations.applovin;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.applovin.adview.AdViewController;
import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialActivity;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.impl.sdk.AppLovinAdServiceImpl;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdType;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state for one full-screen ad (currentAd) and one ad view (viewAd). The static helpers
 * take the instance as their first argument instead of using this.
 */
final class AppLovinIntegration {
    /**
     * Posts EVENT_AD_CLICKED for full-screen ads that are not rewarded, and only when no URL click
     * was recorded through the clicked flag. The original listener is then called right away.
     */
    private final class ClickListenerWrapper implements AppLovinAdClickListener {
        private AppLovinAdClickListener delegate;

        public ClickListenerWrapper(AppLovinAdClickListener l) {
            delegate = l;
        }

        @Override
        public final void adClicked(final AppLovinAd ad) {
            // new Handler() binds to the calling thread's Looper and throws if that thread has
            // none. The event is built later on that looper, so the delegate below runs before the
            // event is posted.
            new Handler().post(new Runnable() {
                // Only entries 4 to 8 are read, as the increments for the key built in run().
                private final byte[] keyBytes = {81, -87, 116, 9, 12, -3, -2, -42, 41};

                @Override
                public final void run() {
                    // Rewarded-video clicks get no click event from this path at all.
                    if (getAdType(ad) == Advertising.AdType.REWARDED_VIDEO) {
                        return;
                    }
                    // onInterstitialClicked and onAdViewClicked set clicked; when it is already
                    // set, the click was reported with its URL and this callback would be a
                    // duplicate.
                    if (outer().clicked) {
                        return;
                    }
                    // The data is built when the runnable runs, so it reflects the fields at that
                    // moment, not at click time.
                    JSONObject extra = createAdData(outer(), ad);
                    try {
                        // the key is decoded from keyBytes, starting at offset 4
                        byte[] keyChars = new byte[6];
                        int index = 4;
                        int value = 102;
                        int position = 0;
                        // Builds 6 bytes: the first is 102 and each next one adds the next
                        // keyBytes entry. The loop ends after the sixth byte has been written, so
                        // keyBytes is read 5 times.
                        while (true) {
                            keyChars[position] = (byte) value;
                            position++;
                            if (position == 6) {
                                // String(byte[], 0) maps each byte b to the char (b & 0xff), so
                                // the key is plain Latin-1 text. The key is stored with the value
                                // true.
                                extra.put(new String(keyChars, 0).intern(), true);
                                break;
                            }
                            value += keyBytes[index];
                            index++;
                        }
                    } catch (JSONException ignored) {
                    }
                    // clickData is the impression extra that scheduleImpression kept, so the click
                    // event carries the same fields as the impression.
                    if (outer().clickData != null) {
                        IntegrationUtils.copyJSONEntries(extra, outer().clickData);
                    }
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, extra);
                }
            });
            // The wrapped listener still gets every click, including rewarded ones and ones the
            // event path skipped.
            if (delegate != null) {
                delegate.adClicked(ad);
            }
        }

        final AppLovinIntegration outer() {
            return AppLovinIntegration.this;
        }
    }

    /**
     * Installed on the AdViewController by wrapActivityAdView. It runs the display and close
     * bookkeeping before calling the original listener.
     */
    private final class DisplayListenerWrapper implements AppLovinAdDisplayListener {

        /**
         * Bound to the enclosing instance when the wrapper is created.
         */
        private AppLovinIntegration outer = AppLovinIntegration.this;
        private AppLovinAdDisplayListener delegate;

        public DisplayListenerWrapper(AppLovinAdDisplayListener l) {
            delegate = l;
        }

        @Override
        public final void adDisplayed(AppLovinAd appLovinAd) {
            // Sets currentAd and may post EVENT_AD_DISPLAYED if wrapActivityAdView armed
            // displayTimestamp.
            onAdDisplayed(outer, appLovinAd);
            if (delegate != null) {
                delegate.adDisplayed(appLovinAd);
            }
        }

        @Override
        public final void adHidden(AppLovinAd appLovinAd) {
            // Does nothing if currentAd is already null, so a second hide for the same ad posts no
            // second close.
            outer.handleAdClosed(appLovinAd);
            if (delegate != null) {
                delegate.adHidden(appLovinAd);
            }
        }
    }

    /**
     * Installed in place by wrapNestedListeners. It posts EVENT_AD_REWARDED once per ad and then
     * forwards every callback.
     */
    private final class RewardListenerWrapper implements AppLovinAdRewardListener {
        /**
         * Read only through decodeKey and the index picks in userRewardVerified.
         */
        private final byte[] keyTable = {62, 76, -98, -45, 12, 2, 6, -7, 6, -13, 18, -22, 17, -14, 2, 5, -9, -11, 18,
                -3, 0, -13, 9, -11, 22};

        private AppLovinIntegration outer;
        private AppLovinAdRewardListener delegate;
        public RewardListenerWrapper (AppLovinAdRewardListener l) {
            outer = AppLovinIntegration.this;
            delegate = l;
        }

        @Override
        public final void userRewardVerified(AppLovinAd appLovinAd, Map map) {
            // The rewarded check-and-set runs under this wrapper's lock, so repeated verifications
            // through one wrapper post at most one reward event until handleAdClosed clears
            // rewarded.
            synchronized (this) {
                // Runs the display path here too, so currentAd is set even when the reward arrives
                // without a display callback.
                onAdDisplayed(outer, appLovinAd);
                if (!outer.rewarded) {
                    markRewarded(outer);
                    JSONObject canonical = createAdData(outer, appLovinAd);
                    // Copies two values from the SDK's reward map: one parsed as a double and one
                    // kept as a string. If the first value is missing or not numeric, parseDouble
                    // throws, the second put is skipped, and the event is still posted with the
                    // base ad data.
                    try {
                        canonical.put(decodeKey(keyTable[20], keyTable[15], keyTable[5]).intern(),
                                Double.parseDouble((String) map.get(decodeKey(keyTable[12], keyTable[20], keyTable[5])
                                        .intern())));
                        // The key arguments are computed from keyTable entries, not written as
                        // literals.
                        byte base = keyTable[20];
                        canonical.put(decodeKey(base, (byte) (base | 0xa), (byte) -keyTable[19]).intern(),
                                (String) map.get(decodeKey(15, (byte) -keyTable[13], keyTable[20]).intern()));
                    } catch (Exception ignored) {}
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_REWARDED, canonical);
                }
            }
            // The delegate is called outside the lock, for rejected and repeated verifications as
            // well.
            if (delegate != null) {
                delegate.userRewardVerified(appLovinAd, map);
            }
        }
        /**
         * The other reward callbacks only forward to the original listener and post nothing.
         */
        @Override
        public final void userOverQuota(AppLovinAd appLovinAd, Map map) {
            if (delegate != null) {
                delegate.userOverQuota(appLovinAd, map);
            }
        }
        @Override
        public final void userRewardRejected(AppLovinAd appLovinAd, Map map) {
            if (delegate != null) {
                delegate.userRewardRejected(appLovinAd, map);
            }
        }
        @Override
        public final void validationRequestFailed(AppLovinAd appLovinAd, int responseCode) {
            if (delegate != null) {
                delegate.validationRequestFailed(appLovinAd, responseCode);
            }
        }
        @Override
        public final void userDeclinedToViewAd(AppLovinAd appLovinAd) {
            if (delegate != null) {
                delegate.userDeclinedToViewAd(appLovinAd);
            }
        }

        /**
         * Returns 8 - length bytes. The first is 114 - offset, and each next byte adds
         * keyTable[start + 4 + i]. For example, length 2 gives 6 bytes and reads keyTable[start +
         * 4] through keyTable[start + 8]. A length of 8 or more leaves no room for the first byte
         * and throws.
         */
        private String decodeKey(int offset, int start, byte length) {
            int size = 8 - length;
            byte[] table = keyTable;
            byte[] chars = new byte[size];
            int last = size - 1;
            int value = 114 - offset;
            int index = start + 4;
            int position = 0;
            while (true) {
                chars[position] = (byte) value;
                if (position == last) {
                    return new String(chars, 0);
                }
                position++;
                value += table[index];
                index++;
            }
        }
    }

    /**
     * Wraps the dialog's video listener. It posts video start and completion events and forwards
     * each callback.
     */
    private final class VideoListenerWrapper implements AppLovinAdVideoPlaybackListener {
        private AppLovinIntegration outer;
        private AppLovinAdVideoPlaybackListener delegate;
        public VideoListenerWrapper(AppLovinAdVideoPlaybackListener l) {
            outer = AppLovinIntegration.this;
            delegate = l;
        }

        @Override
        public final void videoPlaybackBegan(AppLovinAd appLovinAd) {
            // Clears the clicked flag so that a click earlier in the session does not suppress a
            // click on this video.
            clearClicked(outer);
            // Video start also counts as a display, which can post the armed EVENT_AD_DISPLAYED
            // and the impression.
            onAdDisplayed(outer, appLovinAd);
            LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_STARTED, createAdData(outer, appLovinAd));
            if (delegate != null) {
                delegate.videoPlaybackBegan(appLovinAd);
            }
        }

        @Override
        public final void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
            // Partial views, where fullyWatched is false, post nothing and only forward.
            if (fullyWatched) {
                JSONObject extra = new JSONObject();
                if (outer.clickData != null) {
                    IntegrationUtils.copyJSONEntries(extra, outer.clickData);
                }
                LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, buildAdData(appLovinAd, extra));
            }
            if (delegate != null) {
                delegate.videoPlaybackEnded(appLovinAd, percentViewed, fullyWatched);
            }
        }
    }

    /**
     * Posts EVENT_AD_CLOSED with the stored clickData, then resets the per-ad interstitial state
     * so the next ad starts fresh. It leaves viewAd, displayed and dialogShown alone;
     * onAdViewClosed and resetInterstitial handle those.
     */
    final void handleAdClosed(AppLovinAd appLovinAd) {
        if (currentAd != null) {
            // The first argument, decodeString(216, 967, lookupTable[152]), is the tag shared by
            // every log call in this class.
            LogUtils.LogDebug(decodeString(216, 967, lookupTable[152]),
                    decodeString(231, (short) (decodeSeed - 5), lookupTable[5]));
            JSONObject extra = new JSONObject();
            if (clickData != null) {
                IntegrationUtils.copyJSONEntries(extra, clickData);
            }
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, buildAdData(appLovinAd, extra));
            // Clearing currentAd makes later close calls for the same ad no-ops.
            currentAd = null;
            adIdentifier = null;
            rewarded = false;
            impressionSent = false;
            pendingEventData = null;
        }
    }

    /**
     * Created once by registerListeners and shared by every wrapper and helper.
     */
    static AppLovinIntegration instance;

    /**
     * Assigned once in the static block, after lookupTable and decodeSeed are set.
     */
    private static final String keyName;

    /**
     * Read from the first String field of the dialog or ad view controller. buildAdData falls back
     * to a fixed string when it is null.
     */
    String adIdentifier;
    /**
     * The ad found in an ad view's WebView. onDisplayedExtra uses it when no full-screen ad is
     * current.
     */
    AppLovinAd viewAd;
    /**
     * The full-screen ad now shown. onAdDisplayed sets it and handleAdClosed clears it.
     */
    AppLovinAd currentAd;
    /**
     * True once an interstitial activity has been wrapped. While it is true, onAdViewDisplayed
     * reports nothing; resetInterstitial clears it.
     */
    boolean dialogShown;
    /**
     * Set when an ad view display is reported. Ad view clicks and closes are ignored while it is
     * false.
     */
    boolean displayed;
    /**
     * A copy of the last impression extra, without its timestamp, added to later click, close and
     * completion events. Each new display clears it.
     */
    JSONObject clickData;
    /**
     * A nonzero value arms exactly one EVENT_AD_DISPLAYED in onAdDisplayed, which then resets it
     * to 0.
     */
    long displayTimestamp;
    /**
     * Limits EVENT_IMP_EXTRA to one per ad until a close resets it.
     */
    boolean impressionSent;
    private boolean rewarded;

    /**
     * Impression data waiting for an ad. storeDestinationUrl or onDisplayedExtra fill it, and
     * scheduleImpression consumes it.
     */
    JSONObject pendingEventData;
    /**
     * Click URLs accepted in the current 100 ms window, guarded by this instance's monitor.
     */
    private HashSet recentUrls = new HashSet();

    boolean clicked;

    /**
     * Always returns true, so it can be used inside expressions.
     */
    static boolean markRewarded(AppLovinIntegration integration) {
        integration.rewarded = true;
        return true;
    }

    /**
     * INCENTIVIZED ads map to REWARDED_VIDEO; any other type, and a null ad, map to INTERSTITIAL.
     */
    static Advertising.AdType getAdType(AppLovinAd ad) {
        return ad != null && ad.getType().equals(AppLovinAdType.INCENTIVIZED) ? Advertising.AdType.REWARDED_VIDEO
                : Advertising.AdType.INTERSTITIAL;
    }

    /**
     * Closes an ad that is still open and clears the interstitial flags, so ad view displays are
     * reported again.
     */
    static void resetInterstitial(AppLovinIntegration integration) {
        if (integration.currentAd != null) {
            integration.handleAdClosed(integration.currentAd);
        }
        integration.dialogShown = false;
        integration.impressionSent = false;
        integration.pendingEventData = null;
    }

    /**
     * Example: wrapActivityAdView stores T in displayTimestamp. The first display, video or reward
     * callback posts EVENT_AD_DISPLAYED with timestamp T and resets the field to 0, so later
     * callbacks for that ad only update currentAd and the pending URL.
     */
    static void onAdDisplayed(AppLovinIntegration integration, AppLovinAd ad) {
        integration.currentAd = ad;
        // Runs first so pendingEventData holds the destination URL before scheduleImpression may
        // consume it below.
        integration.storeDestinationUrl(ad);
        if (integration.displayTimestamp > 0L) {
            LogUtils.LogDebug(decodeString(216, 967, lookupTable[152]),
                    decodeString(228, lookupTable[758], lookupTable[5]));
            JSONObject canonical = integration.buildAdData(ad, new JSONObject());
            try {
                canonical.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, integration.displayTimestamp);
            } catch (JSONException ignored) {}
            // Drops the previous ad's click data so it is not attached to this ad's events.
            integration.clickData = null;
            LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, canonical);
            integration.displayTimestamp = 0L;
            if (integration.pendingEventData != null) {
                integration.scheduleImpression(integration.pendingEventData, ad);
            }
        }
    }

    /**
     * Prefers the full-screen ad, then the ad view's ad. With neither present, it keeps the data
     * for the next display to consume.
     */
    static void onDisplayedExtra(AppLovinIntegration integration, JSONObject extra) {
        if (integration.currentAd != null) {
            integration.scheduleImpression(extra, integration.currentAd);
        } else if (integration.viewAd != null) {
            integration.scheduleImpression(extra, integration.viewAd);
        } else {
            integration.pendingEventData = extra;
        }
    }

    /**
     * Reports an ad view click only while an ad view display is active, and at most once per URL
     * within the dedupe window.
     */
    static void onAdViewClicked(AppLovinIntegration integration, JSONObject extra, WebView webView) {
        if (!integration.displayed) {
            return;
        }
        // clicked is set even when isNewClick rejects the URL, which stops ClickListenerWrapper
        // from reporting the same click.
        integration.clicked = true;
        if (!integration.isNewClick(extra.optString(LocalEventConsts.EVENT_KEY_CLICK_URL))) {
            return;
        }
        LogUtils.LogDebug(decodeString(216, 967, lookupTable[152]),
                decodeString((short) (decodeSeed | 0x89), 1090, lookupTable[600]));
        if (integration.clickData != null) {
            IntegrationUtils.copyJSONEntries(extra, integration.clickData);
        }
        // If the WebView holds no ad, nothing is posted, although the URL still occupies the
        // dedupe window.
        AppLovinAd ad = getAdFromWebView(webView);
        if (ad != null) {
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, integration.buildAdData(ad, extra));
        }
    }

    /**
     * Records the ad shown in a WebView and, when the gate below passes, reports it as an ad view
     * display and schedules any pending impression.
     */
    static void onAdViewDisplayed(AppLovinIntegration integration, JSONObject extra, WebView webView,
            AppLovinAdView adView) {
        // viewAd is kept even when the display is not reported, so onDisplayedExtra can still
        // attach data to it.
        integration.viewAd = getAdFromWebView(webView);
        integration.storeDestinationUrl(integration.viewAd);
        // an interstitial on screen or an ad without an id is not reported as an ad view impression
        if (!integration.dialogShown && integration.viewAd != null && integration.viewAd.getAdIdNumber() != -1L) {
            LogUtils.LogDebug(decodeString(216, 967, lookupTable[152]),
                    decodeString(221, 153, lookupTable[600]));
            integration.displayed = true;
            // If no controller is found, readIdentifier gets null, catches the
            // NullPointerException and returns null, so buildAdData uses its fallback identifier.
            integration.adIdentifier = readIdentifier(findAdViewController(adView));
            integration.clickData = null;
            AppLovinAd ad = getAdFromWebView(webView);
            if (ad != null) {
                LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, integration.buildAdData(ad, extra));
            }
            if (integration.pendingEventData != null) {
                integration.scheduleImpression(integration.pendingEventData, integration.viewAd);
            }
        }
    }

    /**
     * Reports a full-screen click for currentAd. If currentAd is null, buildAdData fails on its
     * first ad access, logs the error, and the event is posted with only the click fields.
     */
    static void onInterstitialClicked(AppLovinIntegration integration, JSONObject extra) {
        integration.clicked = true;
        if (integration.isNewClick(extra.optString(LocalEventConsts.EVENT_KEY_CLICK_URL))) {
            LogUtils.LogDebug(decodeString(216, 967, lookupTable[152]),
                    decodeString(230, 761, lookupTable[5]));
            if (integration.clickData != null) {
                IntegrationUtils.copyJSONEntries(extra, integration.clickData);
            }
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                    integration.buildAdData(integration.currentAd, extra));
        }
    }

    /**
     * Posts the ad view close and resets all ad view state. The guard ensures only one close per
     * reported display.
     */
    static void onAdViewClosed(AppLovinIntegration integration, JSONObject extra, WebView webView) {
        if (!integration.displayed) {
            return;
        }
        LogUtils.LogDebug(decodeString(216, 967, lookupTable[152]),
                decodeString(224, 1049, lookupTable[600]));
        integration.displayed = false;
        if (integration.clickData != null) {
            IntegrationUtils.copyJSONEntries(extra, integration.clickData);
        }
        AppLovinAd ad = getAdFromWebView(webView);
        if (ad != null) {
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, integration.buildAdData(ad, extra));
        }
        integration.adIdentifier = null;
        integration.impressionSent = false;
        integration.pendingEventData = null;
        integration.viewAd = null;
    }

    /**
     * Builds ad data on a new, empty JSONObject.
     */
    static JSONObject createAdData(AppLovinIntegration integration, AppLovinAd ad) {
        return integration.buildAdData(ad, new JSONObject());
    }

    /**
     * Always returns false, so it can be used inside expressions.
     */
    static boolean clearClicked(AppLovinIntegration integration) {
        integration.clicked = false;
        return false;
    }

    /**
     * Arms displayTimestamp and wraps the display listener of the activity's AppLovinAdView. The
     * timestamp is set before any reflection, so it stays armed even if the lookup below fails.
     */
    static void wrapActivityAdView(AppLovinIntegration integration, Activity activity) {
        try {
            integration.displayTimestamp = IntegrationUtils.currentTimeInMilis();
            integration.clicked = false;
            Field adViewField = IntegrationUtils.getFirstFieldOfType(activity.getClass(), AppLovinAdView.class, 0,
                    true, 0, 0, true, 3);
            adViewField.setAccessible(true);
            AppLovinAdView adView = (AppLovinAdView) adViewField.get(activity);
            if (adView != null) {
                AdViewController adViewController = adView.getAdViewController();
                Field listenerField = IntegrationUtils.getFirstFieldOfType(adViewController,
                        AppLovinAdDisplayListener.class);
                listenerField.setAccessible(true);
                AppLovinAdDisplayListener listener = (AppLovinAdDisplayListener) listenerField.get(adViewController);
                // Wrapping an existing wrapper would post every display and close twice. The
                // instanceof check keeps repeated calls to a single wrapper layer.
                if (!(listener instanceof DisplayListenerWrapper)) {
                    adViewController.setAdDisplayListener(integration.new DisplayListenerWrapper(listener));
                }
            }
        } catch (Exception e) {
            LogUtils.LogError(decodeString(216, 967, lookupTable[152]),
                    decodeString(213, 1034, lookupTable[129]) + e.getLocalizedMessage());
        }
    }

    /**
     * Wraps the click and video listeners of the interstitial dialog and then the nested reward
     * listeners. Each step has its own try, so one failed lookup does not stop the rest.
     */
    static void wrapInterstitialActivity(AppLovinIntegration integration, Activity activity) {
        if (!(activity instanceof AppLovinInterstitialActivity)) {
            return;
        }
        try {
            // Set before the lookups, so ad view displays stay blocked even when the dialog cannot
            // be read.
            integration.dialogShown = true;
            Field dialogField = IntegrationUtils.getFirstFieldOfType(activity.getClass(),
                    AppLovinInterstitialAdDialog.class, 0, false, 0, 0, true, 2);
            dialogField.setAccessible(true);
            AppLovinInterstitialAdDialog dialog = (AppLovinInterstitialAdDialog) dialogField.get(activity);
            // A null dialog leaves dialogShown true and adIdentifier unchanged.
            if (dialog == null) {
                return;
            }
            try {
                Field listenerField = IntegrationUtils.getFirstFieldOfType(dialog, AppLovinAdClickListener.class);
                listenerField.setAccessible(true);
                AppLovinAdClickListener listener = (AppLovinAdClickListener) listenerField.get(dialog);
                if (!(listener instanceof ClickListenerWrapper)) {
                    dialog.setAdClickListener(integration.new ClickListenerWrapper(listener));
                }
            } catch (Exception e) {
                LogUtils.LogDebug(decodeString(216, 967, lookupTable[152]),
                        decodeString(208, 683, lookupTable[129]) + e.getLocalizedMessage());
            }
            try {
                Field listenerField = IntegrationUtils.getFirstFieldOfType(dialog,
                        AppLovinAdVideoPlaybackListener.class);
                listenerField.setAccessible(true);
                AppLovinAdVideoPlaybackListener listener = (AppLovinAdVideoPlaybackListener) listenerField.get(dialog);
                if (!(listener instanceof VideoListenerWrapper)) {
                    dialog.setAdVideoPlaybackListener(integration.new VideoListenerWrapper(listener));
                }
            } catch (Exception e) {
                LogUtils.LogDebug(decodeString(216, 967, lookupTable[152]),
                        decodeString(199, 332, lookupTable[129]) + e.getLocalizedMessage());
            }
            try {
                // Each call starts a fresh visited set at depth 0, beginning from the activity.
                integration.wrapNestedListeners(activity, 0, new HashSet<>());
            } catch (Exception e) {
                LogUtils.LogDebug(decodeString(216, 967, lookupTable[152]),
                        decodeString(204, 1008, lookupTable[129]) + e.getLocalizedMessage());
            }
            // Read last, after the listener swaps, from the dialog's first String field.
            integration.adIdentifier = readIdentifier(dialog);
        } catch (Exception e) {
            LogUtils.LogDebug(decodeString(216, 967, lookupTable[152]),
                    decodeString((short) (decodeSeed | 0x81), 707, lookupTable[129]) + e.getLocalizedMessage());
        }
    }

    /**
     * Only the first call creates the instance and registers handlers. Interstitial events are
     * registered under one name suffix and ad view events under another. The same suffix string is
     * also used as a value in the matching info JSON passed to setupActivityListener or
     * setupDialogListener.
     */
    static void registerListeners() {
        if (instance == null) {
            instance = new AppLovinIntegration();
            LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED
                    + decodeString(239, 632, (byte) -lookupTable[23]) + decodeString(212, 240, 60),
                    new InterstitialDisplayedListener());
            LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED_EXTRA
                    + decodeString(239, 632, (byte) -lookupTable[23]) + decodeString(212, 240, 60),
                    new InterstitialDisplayedExtraListener());
            LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_CLICKED
                    + decodeString(239, 632, (byte) -lookupTable[23]) + decodeString(212, 240, 60),
                    new InterstitialClickedListener());
            LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_CLOSED
                    + decodeString(239, 632, (byte) -lookupTable[23]) + decodeString(212, 240, 60),
                    new InterstitialClosedListener());
            LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_CREATED, new ActivityCreatedListener());
            IntegrationUtils.setupActivityListener(buildInterstitialInfo());
            LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED
                    + decodeString(239, 632, (byte) -lookupTable[23])
                    + decodeString((short) (decodeSeed | 0x80), 1074, (byte) (lookupTable[320] - 1)),
                    new AdViewDisplayedListener());
            LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED_EXTRA
                    + decodeString(239, 632, (byte) -lookupTable[23])
                    + decodeString((short) (decodeSeed | 0x80), 1074, (byte) (lookupTable[320] - 1)),
                    new AdViewDisplayedExtraListener());
            LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_CLICKED
                    + decodeString(239, 632, (byte) -lookupTable[23])
                    + decodeString((short) (decodeSeed | 0x80), 1074, (byte) (lookupTable[320] - 1)),
                    new AdViewClickedListener());
            LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_CLOSED
                    + decodeString(239, 632, (byte) -lookupTable[23])
                    + decodeString((short) (decodeSeed | 0x80), 1074, (byte) (lookupTable[320] - 1)),
                    new AdViewClosedListener());
            IntegrationUtils.setupDialogListener(buildAdViewInfo());
        }
    }

    /**
     * Tries the public getter first. Any Throwable, including a missing method, falls back to the
     * first AdViewController field. Returns null if both fail.
     */
    private static AdViewController findAdViewController(AppLovinAdView adView) {
        AdViewController controller = null;
        try {
            controller = adView.getAdViewController();
        } catch (Throwable t) {
            try {
                Field field = IntegrationUtils.getFirstFieldOfType(adView, AdViewController.class);
                field.setAccessible(true);
                controller = (AdViewController)field.get(adView);
            } catch (Exception e) {
                LogUtils.LogDebug(decodeString(216, 967, lookupTable[152]),
                        decodeString(196, 621, lookupTable[129]) + e.getLocalizedMessage());
            }
        }
        return controller;
    }

    // reads the first String field of the given object
    private static String readIdentifier(Object source) {
        String identifier;
        try {
            Field field = IntegrationUtils.getFirstFieldOfType(source.getClass(), String.class, 0, 16);
            field.setAccessible(true);
            identifier = (String) field.get(source);
            if (identifier == null) {
                return decodeString(236, (short) (decodeSeed | 0x320), lookupTable[40]);
            }
        } catch (Exception e) {
            short messageCode = (short) (decodeSeed | 0x81);
            LogUtils.LogDebug(decodeString(216, 967, lookupTable[152]),
                    decodeString(messageCode, (short) (messageCode - 2), lookupTable[129])
                            + e.getLocalizedMessage());
            return null;
        }
        return identifier;
    }

    // drops a click url already seen within the last 100 ms and urls with rejected prefixes
    private synchronized boolean isNewClick(String url) {
        if (recentUrls.contains(url)) {
            return false;
        }
        if (!TextUtils.isEmpty(url)) {
            String basePrefix = decodeString(213, 733, lookupTable[5]);
            if (url.startsWith(decodeString(208, 883, lookupTable[526]))) {
                return false;
            }
            if (url.startsWith(basePrefix)
                    && !url.startsWith(basePrefix + AppLovinAdServiceImpl.URI_TRACK_CLICK_IMMEDIATELY)
                    && !url.startsWith(basePrefix + decodeString(232, 768, lookupTable[725]))) {
                return false;
            }
        }
        // Each accepted click clears the whole set 100 ms later, not just this URL. This needs a
        // Looper on the calling thread.
        recentUrls.add(url);
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                synchronized (AppLovinIntegration.this) {
                    recentUrls.clear();
                }
            }
        }, 100L);
        return true;
    }

    /**
     * Reads the first AppLovinAd field of the WebView. Any failure is logged and returns null,
     * which callers treat as "no event".
     */
    private static AppLovinAd getAdFromWebView(WebView webView) {
        AppLovinAd ad;
        try {
            Field field = IntegrationUtils.getFirstFieldOfType(webView, AppLovinAd.class);
            field.setAccessible(true);
            ad = (AppLovinAd) field.get(webView);
        } catch (Exception e) {
            LogUtils.LogDebug(decodeString(216, 967, lookupTable[152]),
                    decodeString(194, 827, lookupTable[129]) + e.getLocalizedMessage());
            ad = null;
        }
        return ad;
    }

    /**
     * Returns whatever entries were added, even when a put fails, so setup still gets a partial
     * object.
     */
    private static JSONObject buildInterstitialInfo () {
        JSONObject json = new JSONObject();
        try {
            json.put(decodeString(226, 782, lookupTable[5]), AppLovinInterstitialActivity.class.getName());
            json.put(decodeString(226, 645, lookupTable[967]), decodeString(212, 240, 60));
            json.put(decodeString(230, 261, lookupTable[564]), keyName);
            json.put(decodeString(224, 748, lookupTable[11]), true);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(216, 967, lookupTable[152]),
                    decodeString(211, 181, lookupTable[129]) + e
                            + decodeString(237, 944, lookupTable[744]) + e.getLocalizedMessage());
            return json;
        }
        return json;
    }

    /**
     * Same layout as buildInterstitialInfo, but keyed to AppLovinAdView and the ad view suffix.
     */
    private static JSONObject buildAdViewInfo () {
        JSONObject json = new JSONObject();
        try {
            json.put(decodeString(227, 252, lookupTable[83]), AppLovinAdView.class.getName());
            json.put(decodeString(226, 645, lookupTable[967]),
                    decodeString((short) (decodeSeed | 0x80), 1074, (byte) (lookupTable[320] - 1)));
            json.put(decodeString(230, 261, lookupTable[564]), keyName);
            json.put(decodeString(224, 748, lookupTable[11]), true);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(216, 967, lookupTable[152]),
                    decodeString(211, 181, lookupTable[129]) + e
                            + decodeString(237, 944, lookupTable[744]) + e.getLocalizedMessage());
        }
        return json;
    }

    /**
     * Step values for decodeString and decodeKey-style arguments. Single entries are also passed
     * directly as numeric seeds. Every index derived from it must stay below its length.
     */
    static final byte[] lookupTable = {85, 122, 127, 84, -11, 28, -28, 11, -2, -2, -8, 8, -9, -6, -5, 8, -11, -3, 8, 71, -65, -3,
            68, -67, -9, 3, 6, -8, 6, 1, -47, 0, 36, -35, -7, 13, -5, 37, -37, -6, 15, -13, -1, -1, 11, -11, 11, 8, -11,
            40, -37, 8, -11, -3, 8, -5, 8, -11, -3, 8, 71, -65, -3, 68, -67, -9, -3, -4, 14, 1, -45, 0, 3, -3, 82, -82,
            13, -11, 4, 11, -2, -6, -5, 7, 71, -76, 3, -10, -1, 15, -9, 9, -13, -1, 57, 26, -45, 0, 3, -3, 82, -82, 13,
            -11, 4, 11, -2, -6, -5, 7, 71, -65, -3, 68, -82, 13, -18, 22, -17, 14, 68, -76, 3, -10, -1, 15, -9, 9, -13,
            56, 26, 17, -13, -1, 10, -6, 1, 4, 0, 2, 1, 11, 33, -52, -30, 17, -2, -2, 3, 1, -2, -8, 42, -47, 0, 36, -35,
            -7, 13, -5, -13, 13, -11, 35, -42, 29, -19, 5, -1, -10, -15, 0, 4, -3, -7, 13, -5, 64, -53, -12, 2, -45, 0,
            3, -3, 82, -71, 2, -15, 0, 11, -5, 7, 71, -67, -9, 3, 6, -8, 22, -29, 6, 76, -70, -12, 3, 2, 77, -33, -47,
            0, 36, -35, -7, 13, -5, 45, -35, -1, 1, 9, -12, 0, 4, 54, 11, 0, -50, -15, 0, 4, -3, -7, 13, -5, 64, -53,
            -12, 2, 62, -64, -1, -4, 5, -6, 1, 7, -2, 13, -7, -3, 7, 7, -26, 26, -84, 18, 27, -30, -15, 49, -41, 3, 6,
            -8, 22, -29, 6, 68, -1, -15, 0, 4, -3, -7, 13, -5, -45, 0, 3, -3, 82, -71, 2, -15, 0, 11, -5, 7, 71, -33,
            -47, 0, 36, -35, -7, 13, -5, 45, -35, 68, -70, -12, 3, 2, 77, -68, -5, 8, -11, -3, 8, 71, -55, -14, 3, 12,
            -19, 4, -18, 61, 26, -3, 35, -34, -17, 11, -13, 13, -11, -5, 43, -19, -12, 8, -5, -61, 11, -20, 7, 11, -5,
            57, -3, 68, -67, -9, 3, 6, -8, 6, 1, -44, -12, 7, 1, 2, 14, 14, -14, 3, 12, -19, 4, -18, 52, -41, 3, 4, -9,
            -6, -15, 0, 4, -3, -7, 13, -5, 52, 11, 0, -52, -12, 2, 63, -51, -15, 0, 4, -3, -7, 13, -5, 64, -69, 15, -7,
            -45, 0, 3, -3, 82, -71, 2, -15, 0, 11, -5, 7, 71, -65, -3, 68, -68, -5, 8, -11, -3, 8, 45, 26, -45, 0, 3,
            -3, 82, -82, 13, -11, 4, 11, -2, -6, -5, 7, 71, -67, -9, 3, 6, -8, 75, -76, 3, -10, -1, 15, -9, 9, -13, 56,
            26, 66, -45, 0, 3, -3, 56, 26, -5, -6, 15, -2, -11, 17, -19, 11, -6, 1, 35, -26, -20, 2, -8, 9, -1, -8, 54,
            -47, 50, -49, -8, 64, -45, 0, 3, -3, 82, -71, 2, -15, 0, 11, -5, 7, 71, -33, -35, 14, -19, 4, -18, 52, -44,
            1, -6, 2, 3, 3, 0, 7, -13, 82, -70, -12, 3, 2, 77, -65, -3, 14, -19, 4, -18, 61, 26, 21, -17, 82, -84, 18,
            27, -30, -15, 49, -41, 3, 6, -8, 22, -29, 6, 76, -29, 29, -70, -15, 7, 11, -17, 11, -6, 1, 70, -1, 9, -91,
            91, 0, -86, 21, -17, 82, -84, 19, -6, -12, 83, -29, 29, -68, -11, 12, -18, 8, 8, -9, -6, 70, -52, -13, 11,
            -21, 75, -57, 2, -15, 47, -39, 7, -8, 8, -9, -6, 1, 49, -55, 37, -13, -6, 25, -19, -12, 8, 61, 1, -58, 58,
            -2, -18, 27, 0, -70, -9, -3, 82, -8, -78, 21, -17, 82, -73, 73, -29, 29, -16, -11, 27, -73, 73, -28, 28,
            -84, 19, -6, -12, 69, -62, 7, -9, 7, -13, 12, 45, 27, -73, 62, 0, 2, 9, -91, 91, 0, 0, 0, -73, 3, 70, -8, 7,
            -83, 19, -6, -12, 24, -14, 12, 47, -58, -10, 13, -1, 56, -59, -5, 11, -9, -9, 17, -1, -14, 75, 1, -58, -15,
            0, 4, -3, -7, 13, -5, 64, -53, -12, 2, 62, -64, -1, -4, 5, -6, 1, 7, -2, 13, -7, -3, 7, 62, -2, 0, 9, -91,
            91, 0, 0, 0, 0, 0, -82, 13, -15, -1, 3, 4, 78, -84, 19, -6, -12, 24, -14, 12, 47, -58, -10, 13, -1, 43, 27,
            0, 0, 0, -93, 93, 0, -93, 0, 66, -57, 18, 25, -36, -3, 44, -29, -19, 19, 65, -29, 29, -91, 91, 0, -7, -11,
            43, -35, 17, -22, -17, 21, -45, 0, 3, -3, 82, -82, 13, -11, 4, 11, -2, -6, -5, 7, 71, -86, 13, 5, -1, -10,
            79, -80, 4, 11, -24, 23, 1, -2, -8, 75, -76, 3, -10, -1, 15, -9, 9, -13, 56, 26, -10, 13, -1, 41, 27, -45,
            0, 3, -3, 82, -67, -15, 13, 4, -19, 11, -5, 7, 71, -69, -17, 17, -9, -6, 84, -74, -9, 4, 1, 52, 26, -9, 31,
            -27, 38, -37, 4, 5, 2, -17, 13, 4, -18, 52, -41, 11, -18, 0, 37, -19, -12, 8, -47, 0, 36, -35, -7, 13, -5,
            37, -37, -6, 15, -13, -1, -1, 11, -11, 11, 8, -11, 43, -34, -17, 11, -13, 13, -11, -5, -45, 0, 3, -3, 82,
            -71, 2, -15, 0, 11, -5, 7, 71, -80, 4, 11, -2, -2, -8, 8, -9, -6, 58, 26, -11, 43, -35, 27, -27, -7, 9, 0,
            -45, 0, 3, -3, 82, -67, -15, 13, 4, -19, 11, -5, 7, 71, -83, 14, -15, -1, 5, 80, -80, 15, -17, 17, -12, -6,
            57, 26, -5, 8, -11, -3, 8, 71, -65, -3, 68, -68, -5, -10, 3, 4, 11, -24, 20, 1, -12, 2, 63, -51, -15, 0, 4,
            -3, -7, 13, -5, 64, 7, 3, -3, -1, -8, 9, -45, 0, 3, -3, 82, -71, 2, -15, 0, 11, -5, 7, 71, -67, -9, 3, 6,
            -8, 75, -68, -1, -14, -1, 11, -5, 13, -19, 11, -6, 1, 78, -85, 3, 6, 50, 26, -3, 68, -67, -9, -3, -4, 14, 1,
            -9, 3, 6, -8, 12, -22, 3, 6, -3, 68, -68, -5, -10, 3, 4, 11, -24, 20, 1, -3, 5, -10, 5, -9, 3, 6, -8, 39,
            -33, -14, -1, 11, -5, 13, -19, 11, -6, 1, 25, -29, 6, 47, -12, 7, 1, -15, 0, 4, -3, -7, 13, -5, 64, -53,
            -12, 2, 62, -64, -1, -4, 5, -6, 1, 7, -2, 13, -7, -3, 7, 3, -6, 6, -2, -11, 43, -35, 16, -37, 9, 11};

    /**
     * Not final. Several decodeString arguments are derived from it, so changing it changes those
     * strings.
     */
    static int decodeSeed = 86;

    static {
        // Runs at class init. lookupTable and decodeSeed are declared above it, so they are
        // already initialized when it runs; placed below it, the table would still be null.
        short seedIndex = lookupTable[31];
        keyName = decodeString(seedIndex, (short) (seedIndex | 0x242), lookupTable[83])
                + LocalEventConsts.EVENT_KEY_DESTINATION_URL
                + decodeString(221, 852, (byte) decodeSeed) + decodeString(238, 652, lookupTable[31]);
    }

    /**
     * Sets impressionSent synchronously, so a second call before the runnable runs is dropped. In
     * the runnable, clickData is copied before buildAdData mutates extra, so clickData holds only
     * the original fields minus the timestamp.
     */
    private void scheduleImpression (final JSONObject extra, final AppLovinAd ad) {
        if (!impressionSent) {
            impressionSent = true;
            pendingEventData = null;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    clickData = IntegrationUtils.copyJSONObject(extra);
                    clickData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
                    JSONObject canonical = buildAdData(ad, extra);
                    LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, canonical);
                }
            });
        }
    }

    /**
     * While no impression has been sent, replaces pendingEventData with a new object that holds
     * only the ad's destination URL. Failures, such as a null ad, are only logged.
     */
    private void storeDestinationUrl(AppLovinAd appLovinAd) {
        try {
            if (!impressionSent) {
                pendingEventData = new JSONObject();
                pendingEventData.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, getClickUrl(appLovinAd));
            }
        } catch (Exception e) {
            LogUtils.LogError(decodeString(216, 967, lookupTable[152]),
                    decodeString(202, 923, lookupTable[129]));
        }
    }

    /**
     * Adds the ad's fields to extra in place and returns the same object. If the ad is null, the
     * first put throws; the exception is logged and extra is returned without ad fields.
     */
    private JSONObject buildAdData (AppLovinAd ad, JSONObject extra) {
        try {
            extra.put(decodeString(232, lookupTable[31], lookupTable[5]), ad.getType());
            extra.put(decodeString(232, 339, lookupTable[5]), ad.getSize());
            extra.put(decodeString(231, 942, lookupTable[5]), ad.isVideoAd());
            // The ad id comes from the ad's JSON data when it exists, and otherwise from
            // getAdIdNumber as a string.
            JSONObject adData = getAdData(ad);
            extra.put(decodeString(234, 189, lookupTable[5]), adData == null
                    ? String.valueOf(ad.getAdIdNumber())
                    : adData.optString(decodeString(235, lookupTable[224], lookupTable[5]), null));
            extra.put(decodeString(229, 1100, lookupTable[5]), adIdentifier == null
                    ? decodeString(236, 184, lookupTable[40])
                    : adIdentifier);
            Advertising.AdType adType = ad != null && ad.getType().equals(AppLovinAdType.INCENTIVIZED) ? Advertising.AdType.REWARDED_VIDEO : Advertising.AdType.INTERSTITIAL;
            extra.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));
            extra.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType == null ? null : adType.getValue());
            extra.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decodeString(232, 834, lookupTable[5]));
            extra.put(LocalEventConsts.EVENT_KEY_IV, decodeString(235, lookupTable[78], lookupTable[202]));
            extra.put(LocalEventConsts.EVENT_KEY_SIV, getSdkKey());

            // A click URL already present, for example from a click event, is kept. Otherwise
            // three sources are tried in order, and an empty result adds nothing.
            if (!extra.has(LocalEventConsts.EVENT_KEY_CLICK_URL)) {
                try {
                    String clickUrl;
                    clickUrl = getClickUrlFromData(ad);
                    if (TextUtils.isEmpty(clickUrl)) {
                        clickUrl = getClickUrlFromToString(ad);
                    }
                    if (TextUtils.isEmpty(clickUrl)) {
                        clickUrl = findClickUrlField(ad);
                    }
                    if (!TextUtils.isEmpty(clickUrl)) {
                        extra.put(LocalEventConsts.EVENT_KEY_CLICK_URL, clickUrl);
                    }
                } catch (Throwable t) {
                    LogUtils.LogDebug(decodeString(216, 967, lookupTable[152]),
                            decodeString(203, 117, lookupTable[129]) + t.getLocalizedMessage());
                }
            }
        } catch (Exception e) {
            LogUtils.LogError(decodeString(216, 967, lookupTable[152]),
                    decodeString(213, 287, lookupTable[129]) + e.getLocalizedMessage());
        }
        return extra;
    }

    /**
     * Same three-source order as in buildAdData: ad JSON, then toString parsing, then a field
     * scan.
     */
    private static String getClickUrl (AppLovinAd ad) {
        String clickUrl = getClickUrlFromData(ad);
        if (TextUtils.isEmpty(clickUrl)) {
            clickUrl = getClickUrlFromToString(ad);
        }
        if (TextUtils.isEmpty(clickUrl)) {
            clickUrl = findClickUrlField(ad);
        }
        return clickUrl;
    }

    /**
     * optString returns "" for a missing key, so getClickUrl moves on to the next source.
     */
    private static String getClickUrlFromData (AppLovinAd ad) {
        JSONObject json = getAdData(ad);
        return json == null ? null : json.optString(decodeString(231, lookupTable[622], lookupTable[95]));
    }

    /**
     * Returns the ad's first JSONObject field, or null. Only IllegalAccessException is caught
     * here; a null ad throws to the caller.
     */
    private static JSONObject getAdData(AppLovinAd ad) {
        try {
            Field dataField = IntegrationUtils.getFirstFieldOfType(ad.getClass(), JSONObject.class, 0, true, 0, 0,
                    true, 2);
            if (dataField != null) {
                return (JSONObject)dataField.get(ad);
            }
        } catch (IllegalAccessException e) {}
        return null;
    }

    /**
     * Cuts toString at a first marker, then at a second, and takes the text from index 1 up to a
     * third. Any missing marker makes indexOf return -1, substring throws, and the method returns
     * null.
     */
    private static String getClickUrlFromToString (AppLovinAd ad) {
        String clickUrl = null;
        try {
            String adString = ad.toString();
            adString = adString.substring(adString.indexOf(
                    decodeString(220, lookupTable[479], lookupTable[95])));
            adString = adString.substring(adString.indexOf(decodeString(239, 761, (byte) decodeSeed)));
            clickUrl = adString.substring(1, adString.indexOf(decodeString(238, 769, (byte) decodeSeed)));
        } catch (Exception ignored) {
        }
        return clickUrl;
    }

    /**
     * Without ad JSON, returns the first declared String field that parses as a URI whose host
     * lacks a filtered substring. Null fields throw, are caught and skipped. With ad JSON, a
     * missing entry gives "", and extractUrl returns "".
     */
    private static String findClickUrlField (AppLovinAd ad) {
        JSONObject data = getAdData(ad);
        if (data == null) {
            Field[] fields = ad.getClass().getDeclaredFields();
            int size = fields.length;
            for (int i = 0; i < size; i++) {
                Field field = fields[i];
                if (field.getType().equals(String.class)) {
                    field.setAccessible(true);
                    try {
                        String url = (String)field.get(ad);
                        // Values containing the marker are first reduced to their embedded URL.
                        if (url.contains(decodeString(235, 752, lookupTable[758]))) {
                            url = extractUrl(url);
                        }
                        URI clickUrl = new URI(url);
                        if (clickUrl.getHost() != null
                                && !clickUrl.getHost().contains(decodeString(228, 934, lookupTable[5]))) {
                            return url;
                        }
                    }
                    catch (Exception e) {}
                }
            }
            return null;
        } else {
            return extractUrl(data.optString(decodeString(236, lookupTable[844], lookupTable[526])));
        }
    }

    /**
     * Returns the text between the end of a prefix match and the next '"', skipping candidates
     * that contain a filtered substring. A missing closing quote throws
     * StringIndexOutOfBoundsException to the caller. With no accepted candidate, the input is
     * returned unchanged.
     */
    private static String extractUrl (String str) {
        String prefix = decodeString(234, 292, lookupTable[526]);
        int prefixLen = prefix.length();
        int start = str.indexOf(prefix);
        while (start >= 0) {
            int urlStart = start + prefixLen;
            int urlEnd = str.indexOf('"', urlStart);
            String tempStr = str.substring(urlStart, urlEnd);
            if (!tempStr.contains(decodeString((short) (decodeSeed | 0x81), lookupTable[5],
                    lookupTable[5]))) {
                return tempStr;
            }
            // Resumes after the closing quote. Example: for x P a " y P b " with prefix P, if a
            // contains the filtered text, the search restarts after the first quote and returns b.
            start = str.indexOf(prefix, urlEnd);
        }
        return str;
    }

    /**
     * Tries a named static field, then IntegrationUtils.getFirstString, then a fixed string. A
     * non-public field makes get(null) throw, which leads to the second try.
     */
    private static String getSdkKey () {
        String sdkKey;
        try {
            sdkKey = (String)AppLovinSdk.class.getDeclaredField(
                    decodeString(233, 973, lookupTable[1058])).get(null);
        } catch (Exception e) {
            try {
                sdkKey = IntegrationUtils.getFirstString(AppLovinSdk.class,
                        decodeString(228, 632, lookupTable[844]));
            } catch (Exception e1) {
                sdkKey = decodeString(233, (short) (lookupTable[1] + 1), lookupTable[11]);
            }
        }
        return sdkKey;
    }

    /**
     * Walks the object graph from root, depth first, inspecting depths 0 to 6. It replaces every
     * reward listener field with a wrapper around the current value, even a null one. It follows
     * non-empty weak references and fields whose class name starts with a fixed prefix.
     */
    private void wrapNestedListeners(Object root, int depth, Set<Object> objectsVisited) {
        if (depth == 7 || root == null) { //Max depth or nothing to inspect
            return;
        }
        // Membership uses equals and hashCode, so an object equal to one already seen is also
        // skipped.
        if (objectsVisited.contains(root)) { //Avoid cyclical recursion
            return;
        }
        objectsVisited.add(root);
        Field[] fields = IntegrationUtils.getFields(root);
        int count = fields.length;
        for (int i = 0; i < count; i++) {
            Field field = fields[i];
            try {
                field.setAccessible(true);
                // The match is on the field's declared type, not on its value's class.
                if (AppLovinAdRewardListener.class.isAssignableFrom(field.getType())) { // Found reward listener
                    field.setAccessible(true);
                    AppLovinAdRewardListener userListener = (AppLovinAdRewardListener)field.get(root);
                    if (!(userListener instanceof RewardListenerWrapper)) {
                        field.set(root, new RewardListenerWrapper(userListener));
                    }
                } else if ((field.get(root) instanceof WeakReference) && ((WeakReference)field.get(root)).get() != null) { // Non-null weak reference
                    wrapNestedListeners(((WeakReference)field.get(root)).get(), depth + 1, objectsVisited);
                } else if (field.get(root) instanceof Object
                        && field.get(root).getClass().getName()
                                .startsWith(decodeString(227, 135, lookupTable[95]))) {
                    wrapNestedListeners(field.get(root), depth + 1, objectsVisited);
                }
            } catch (IllegalAccessException e) {
                LogUtils.LogError(decodeString(216, 967, lookupTable[152]),
                        decodeString(233, 651, lookupTable[129]) + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns 240 - lengthSeed bytes. The first byte is 125 - valueSeed, and each next byte
     * subtracts lookupTable[1104 - indexSeed + i]. For example, (216, 967, x) gives 24 bytes,
     * reading entries 137 to 159. lengthSeed must be below 240. Results are interned, so equal
     * strings share one instance.
     */
    private static String decodeString(int lengthSeed, int indexSeed, int valueSeed) {
        int position = -1;
        final byte[] buffer = lookupTable;
        int value = 125 - valueSeed;
        int index = 1104 - indexSeed;
        final int destSize = 240 - lengthSeed;
        final byte[] destBytes = new byte[destSize];
        final int limit = destSize - 1;
        while (true) {
            position++;
            destBytes[position] = (byte) value;
            if (position == limit) {
                return new String(destBytes, (byte)0).intern();
            }
            // The int is narrowed to a byte on each store, so values wrap modulo 256.
            value -= buffer[index];
            index++;
        }
    }
}
