/*
 * Turns local ad events into outgoing analytics events. registerListeners wires each local event
 * name to one handler, and each handler adds fields to the JSON in place (time displayed,
 * advertiser id, ad package, click and video-start counts) before passing it to sendEvent.
 * sendEvent runs the registered modifiers, moves the integration and IV fields into a separate
 * internal object and hands both objects to AppContext. The handlers share per-instance state: the
 * display start time set when a full-screen ad is displayed, the hashes of ads displayed and not
 * yet closed, per-ad click counts and video start counters. Events for advertised packages that
 * are not yet installed are cached in the store with a one-week expiry, and
 * resumeCachedPackageEvents sends them once the package shows up in the installed list.
 */
package com.dralatec.traceback.integration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdEventTracker {
    private static long cipherKey = 922028627234849312L;
    private static char[] encodedChars = {};
    private AdListener adListener;
    /**
     * Base for every time-displayed value, which is an event timestamp minus this field. Only
     * startDisplayTimer and the display of a non-banner, non-native ad move it.
     */
    private long displayStartTime = System.currentTimeMillis();
    /**
     * Timestamp of the last close. onAdClosed compares against it so that a safe-mode close
     * arriving within 2000 ms of the previous one does not report a display.
     */
    private long lastClosedTime = 0;
    /**
     * Hashes of ads reported as displayed and not yet closed. An empty hash is stored like any
     * other value, so every ad without a hash shares one slot.
     */
    private HashSet displayedAdHashes = new HashSet();
    /**
     * Ad hash to Integer click count. onAdDisplayed resets the count to 0 and onAdClicked
     * increments it.
     */
    private HashMap clickCounts = new HashMap();
    /**
     * Set by onVideoStarted and cleared when a full-screen ad is displayed. onVideoCompleted uses
     * it to count a completion that had no start event as a start.
     */
    private boolean videoStarted;
    /**
     * Starts seen since the last full-screen display. The count is added to video events only once
     * it exceeds 1.
     */
    private int videoStartCount;
    /**
     * 7 days, which is 604,800,000 ms. It is added to a cached event's timestamp to get its
     * expiry, and subtracted again later to recover that timestamp.
     */
    private static final long WEEK_MILLIS = TimeUnit.DAYS.toMillis(7L);
    /**
     * Modifiers applied to every outgoing event. The set is guarded by this object's lock in
     * addModifier and applyModifiers, and HashSet iteration gives them no fixed order.
     */
    private HashSet modifiers = new HashSet();

    public AdEventTracker() {
        this.videoStarted = false;
        this.videoStartCount = 0;
    }

    /**
     * Final step for every event. An empty ad hash is dropped, the safe-mode flag is stripped so
     * it is never sent, and the modifiers run while the integration and IV fields are still in the
     * event. Those two fields are then removed and placed in the internal object. A missing field
     * makes remove return null, which put leaves out of the internal object. If put fails, the
     * event is logged and not sent.
     */
    private void sendEvent(String eventName, JSONObject event) {
        if (event.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "").equals("")) {
            event.remove(LocalEventConsts.EVENT_KEY_AD_HASH);
        }

        event.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE, false);
        event.remove(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE);
        // Modifiers must run before the split below, or they could not read or change the
        // integration and IV values.
        this.applyModifiers(event);

        try {
            JSONObject internal = new JSONObject();
            internal.put(LocalEventConsts.EVENT_KEY_INTEGRATION, event.remove(LocalEventConsts.EVENT_KEY_INTEGRATION));
            internal.put(LocalEventConsts.EVENT_KEY_IV, event.remove(LocalEventConsts.EVENT_KEY_IV));
            AppContext.getInstance().sendEvent(eventName, event, internal);
        } catch (JSONException e) {
            LogUtils.LogError(decode(0, '\0', 8).intern(), decode(8, '\u4d07', 39).intern() + eventName);
        }

    }

    /**
     * Each modifier sees the event as left by the modifiers before it and may return an extra
     * object, which is merged into the event. A null return adds nothing.
     */
    private synchronized void applyModifiers(JSONObject event) {
        Iterator iterator = this.modifiers.iterator();

        while (iterator.hasNext()) {
            JSONObject extra = ((EventModifier) iterator.next()).modify(event);
            if (extra != null) {
                DeviceInfo.mergeJson(event, extra);
            }
        }

    }

    // Decodes an obfuscated string from the encoded character table.
    private static String decode(int offset, char key, int length) {
        // Each output character is the table character at offset + i, XORed with i times cipherKey
        // and with the given key, then narrowed to 16 bits. The result depends on the call's
        // offset, key and length together.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * cipherKey ^ key);
        }
        return new String(chars);
    }

    /**
     * Registers one LocalEvent callback per event name, and each callback only forwards the JSON
     * to the matching handler below. The handlers are not synchronized, so this object's state
     * assumes the callbacks do not run concurrently.
     */
    public final void registerListeners(Context context) {
        final AdEventTracker self = this;
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_START_DISPLAY_TIMER, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.startDisplayTimer();
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_AD_DISPLAYED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onAdDisplayed(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_AD_DISPLAYED_CANCEL, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onAdDisplayedCancel(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_IMP_EXTRA, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onImpExtra(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_AD_CREDITED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onAdCredited(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_AD_REWARDED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onAdRewarded(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_AD_CLICKED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onAdClicked(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_AD_COLLAPSED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onAdCollapsed(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_AD_EXPANDED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onAdExpanded(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_I_CLICKED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onIClicked(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_CLICK_EXTRA, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onClickExtra(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_AD_CLOSED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onAdClosed(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_VIDEO_STARTED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onVideoStarted(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_VIDEO_SKIPPED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onVideoSkipped(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_VIDEO_COMPLETED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onVideoCompleted(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_BROWSER_DISPLAYED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onBrowserDisplayed(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_BROWSER_CLICKED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onBrowserClicked(event);
            }
        });
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_BROWSER_CLOSED, new LocalEvent() {
            @Override
            public final void onEvent(JSONObject event, Object... args) {
                self.onBrowserClosed(event);
            }
        });
    }

    /**
     * A null listener is allowed. onAdDisplayed and onAdClosed check for it before calling it.
     */
    public final void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Synchronized with applyModifiers, so a modifier added while an event is being sent does not
     * disturb the iteration.
     */
    public final synchronized void addModifier(AdEventTracker.EventModifier modifier) {
        this.modifiers.add(modifier);
    }

    /**
     * Lets a display timer start without a display event. Later time-displayed values are measured
     * from this moment.
     */
    public final void startDisplayTimer() {
        this.displayStartTime = System.currentTimeMillis();
    }

    /**
     * Reports an ad display and resets the per-ad state. The force-send flag and any
     * time-displayed value are removed from the event first. A repeat display of a full-screen ad
     * that has not been closed is dropped unless forced, while banner and native types always go
     * through. When the do-not-send key is present, the state is still updated but neither the
     * listener nor sendEvent is called.
     */
    public final void onAdDisplayed(JSONObject event) {
        String adHash = event.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        boolean forceSend = event.optBoolean(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT);
        event.remove(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT);
        event.remove(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED);
        int adType = event.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE);
        if (!forceSend && this.displayedAdHashes.contains(adHash)) {
            Advertising.AdType type = Advertising.AdType.fromInt(adType);
            // A full-screen ad that is already displayed is not reported again
            if (type != Advertising.AdType.BANNER && type != Advertising.AdType.NATIVE
                    && type != Advertising.AdType.NATIVE_HTML) {
                return;
            }
        }

        // A new display restarts click counting for this hash, so the next click counts as 1.
        this.clickCounts.put(adHash, 0);
        Advertising.AdType type = Advertising.AdType.fromInt(adType);
        if (!(type == Advertising.AdType.BANNER || type == Advertising.AdType.NATIVE
                || type == Advertising.AdType.NATIVE_HTML)) {
            // Full-screen ads restart the display timer at the event's own timestamp, or at the
            // current time if there is none. For example, a display at 10,000 followed by a close
            // at 10,500 reports 500 ms displayed. The video counters reset here as well.
            this.displayStartTime = event.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
            this.videoStartCount = 0;
            this.videoStarted = false;
        }

        // Recorded before sending, so a second display of the same full-screen ad that arrives
        // before the close is suppressed by the check above.
        this.displayedAdHashes.add(adHash);
        if (!event.has(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT)) {
            if (this.adListener != null) {
                String integration = event.optString(LocalEventConsts.EVENT_KEY_INTEGRATION);
                Advertising.AdType listenerType = Advertising.AdType.fromInt(adType);
                this.adListener.adDisplayed(integration, listenerType);
            }

            // Fills the advertiser id only when the event lacks one, so the display event carries
            // the same id that the click and close events derive from the same URLs.
            fillAdvertiserId(event);
            this.sendEvent(decode(47, '\ub2c5', 12).intern(), event);
        }

    }

    public final void onAdDisplayedCancel(JSONObject event) {
        this.sendEvent(decode(59, '\ue259', 19).intern(), event);
    }

    /**
     * Adds time displayed and advertiser id to the event, and moves the event timestamp 5 ms later
     * to match the 5 ms delay used when the event is posted to a Handler.
     */
    public final void onImpExtra(JSONObject event) {
        this.setTimeDisplayed(event);
        fillAdvertiserId(event);

        try {
            if (event.has(LocalEventConsts.EVENT_KEY_TIMESTAMP)) {
                event.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, event.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP) + 5L);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(0, '\0', 8).intern(), decode(78, '\0', 23).intern(), e);
        }

        // The event is captured by reference, so any change made to it before the delayed task
        // runs is included in what that task sends.
        final AdEventTracker tracker = this;
        final JSONObject extraEvent = event;
        (new Handler()).postDelayed(new SafeRunnable() {
            private char[] localChars = {};

            @Override
            public final void safeRun() throws UnsupportedEncodingException {
                int[] params = {};
                byte[] flags = "".getBytes("ISO-8859-1");
                int offset = params[0];
                int length = params[1];
                int shift = params[2];
                int rotation = params[3];
                char[] chars = new char[length];
                System.arraycopy(localChars, offset, chars, 0, length);
                if (flags != null) {
                    char[] decoded = new char[length];
                    char previous = '\0';
                    for (int i = 0; i < length; i++) {
                        if (flags[i] == 1) {
                            decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                        } else {
                            decoded[i] = (char) ((chars[i] << 1) - previous);
                        }
                        previous = decoded[i];
                    }
                    chars = decoded;
                }

                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    System.arraycopy(copy, 0, chars, length - rotation, rotation);
                    System.arraycopy(copy, rotation, chars, 0, length - rotation);
                }

                if (shift > 0) {
                    for (int i = 0; i < length; i++) {
                        chars[i] -= shift;
                    }
                }

                tracker.sendEvent(new String(chars).intern(), extraEvent);
            }
        }, 5L);
    }

    /**
     * Sent as received, with no time or advertiser fields added.
     */
    public final void onAdCredited(JSONObject event) {
        this.sendEvent(decode(101, '\u6aca', 11).intern(), event);
    }

    /**
     * Adds time displayed for full-screen ads, but not the advertiser id.
     */
    public final void onAdRewarded(JSONObject event) {
        this.setTimeDisplayed(event);
        this.sendEvent(decode(112, '\0', 11).intern(), event);
    }

    /**
     * Adds the ad package fields and, for full-screen ads only, time displayed, then sends. If the
     * ad type is missing, getInt throws and the event is sent without time displayed.
     */
    public final void onClickExtra(JSONObject event) {
        fillAdPackage(event);
        boolean notBanner = false;

        try {
            Advertising.AdType type = Advertising.AdType.fromInt(event.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            if (type != Advertising.AdType.BANNER && type != Advertising.AdType.NATIVE
                    && type != Advertising.AdType.NATIVE_HTML) {
                notBanner = true;
            }

            if (!event.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && notBanner) {
                event.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                        event.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(0, '\0', 8).intern(), decode(123, '\0', 50).intern());
        }

        this.sendEvent(decode(173, '\0', 11).intern(), event);
    }

    /**
     * Counts clicks per ad hash and sends the click event. The copy is taken before any field is
     * added, so that a safe-mode display report built from it carries none of the click's extra
     * fields.
     */
    public final void onAdClicked(JSONObject event) {
        boolean notBanner = false;
        JSONObject eventCopy = DeviceInfo.copyJson(event);
        String adHash = event.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        Integer previousCount = (Integer) this.clickCounts.get(adHash);
        int clickCount;
        if (previousCount == null) {
            clickCount = 0;
        } else {
            clickCount = previousCount;
        }

        // The first click after a display goes from 0 to 1. A hash that was never displayed has no
        // entry, so it also starts at 1.
        clickCount++;
        this.clickCounts.put(adHash, clickCount);
        fillAdvertiserId(event);
        fillAdPackage(event);

        try {
            Advertising.AdType type = Advertising.AdType.fromInt(event.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            if (type != Advertising.AdType.BANNER && type != Advertising.AdType.NATIVE
                    && type != Advertising.AdType.NATIVE_HTML) {
                notBanner = true;
            }

            if (!event.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && notBanner) {
                event.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                        event.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
            }

            Integer currentCount = (Integer) this.clickCounts.get(adHash);
            // The count was just stored for this hash, so unboxing it cannot be null. Only repeat
            // clicks add the count field: the first click stores 1 and adds nothing, and the
            // second stores 2 and adds 2.
            if (currentCount > 1) {
                event.put(decode(184, '\ucbaa', 8).intern(), this.clickCounts.get(adHash));
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(0, '\0', 8).intern(), decode(192, '\0', 49).intern());
        }

        // Every path sends the same click event. In safe mode, a click on a full-screen ad that
        // was never displayed first reports that display, which also records the hash and restarts
        // the display timer.
        if (event.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE)) {
            if (!notBanner) {
                this.sendEvent(decode(241, '\u6236', 10).intern(), event);
                return;
            }

            // In safe mode a click on an ad that was never reported as displayed reports the display first
            if (!this.displayedAdHashes.contains(adHash)) {
                this.onAdDisplayed(eventCopy);
                this.sendEvent(decode(241, '\u6236', 10).intern(), event);
                return;
            }
        }

        this.sendEvent(decode(241, '\u6236', 10).intern(), event);
    }

    /**
     * Adds time displayed for full-screen ads when it is not already present, then sends. A
     * missing ad type is logged and the event is still sent.
     */
    public final void onAdCollapsed(JSONObject event) {
        boolean notBanner = false;

        try {
            Advertising.AdType type = Advertising.AdType.fromInt(event.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            if (type != Advertising.AdType.BANNER && type != Advertising.AdType.NATIVE
                    && type != Advertising.AdType.NATIVE_HTML) {
                notBanner = true;
            }

            if (!event.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && notBanner) {
                event.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                        event.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(0, '\0', 8).intern(), decode(251, '\u25a1', 51).intern());
        }

        this.sendEvent(decode(302, '\u1f88', 12).intern(), event);
    }

    /**
     * Handles expansion the same way as onAdCollapsed and sends under its own event name.
     */
    public final void onAdExpanded(JSONObject event) {
        boolean notBanner = false;

        try {
            Advertising.AdType type = Advertising.AdType.fromInt(event.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            if (type != Advertising.AdType.BANNER && type != Advertising.AdType.NATIVE
                    && type != Advertising.AdType.NATIVE_HTML) {
                notBanner = true;
            }

            if (!event.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && notBanner) {
                event.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                        event.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(0, '\0', 8).intern(), decode(314, '\u86e1', 50).intern());
        }

        this.sendEvent(decode(364, '\ubd55', 11).intern(), event);
    }

    /**
     * Handles this click the same way as onAdCollapsed. Unlike onAdClicked, it keeps no click
     * count and adds no advertiser or package fields.
     */
    public final void onIClicked(JSONObject event) {
        boolean notBanner = false;

        try {
            Advertising.AdType type = Advertising.AdType.fromInt(event.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            if (type != Advertising.AdType.BANNER && type != Advertising.AdType.NATIVE
                    && type != Advertising.AdType.NATIVE_HTML) {
                notBanner = true;
            }

            if (!event.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && notBanner) {
                event.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                        event.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode(0, '\0', 8).intern(), decode(375, '\0', 48).intern());
        }

        this.sendEvent(decode(423, '\u3453', 9).intern(), event);
    }

    /**
     * Works out the advertised package in one of two ways: taken from the click URL when the event
     * has none, or, failing that, taken from the advertiser id when its type is PACKAGE_NAME. If a
     * package is found, the event is flagged as installed when the package is present on the
     * device, and is cached otherwise.
     */
    private static void fillAdPackage(JSONObject event) {
        if (event.has(LocalEventConsts.EVENT_KEY_CLICK_URL)) {
            if (!event.has(LocalEventConsts.EVENT_KEY_AD_PACKAGE)) {
                try {
                    event.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE,
                            DeviceInfo.extractFirstGroup(event.optString(LocalEventConsts.EVENT_KEY_CLICK_URL)));
                } catch (JSONException e) {
                    LogUtils.LogError(decode(0, '\0', 8).intern(), decode(432, '\0', 35).intern() + e.getLocalizedMessage());
                }
            }
        }

        // A null default lets the TextUtils.isEmpty check treat a missing package and an empty one
        // alike.
        String adPackage = event.optString(LocalEventConsts.EVENT_KEY_AD_PACKAGE, null);
        if (TextUtils.isEmpty(adPackage)) {
            // The default of -1 keeps an event with no id type from matching the PACKAGE_NAME
            // value.
            int idType = event.optInt(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, -1);
            int packageNameType = Advertising.AdvertiserIdType.PACKAGE_NAME.getValue();
            if (idType == packageNameType) {
                adPackage = event.optString(LocalEventConsts.EVENT_KEY_ADVERTISER_ID);
            }
        }

        if (!TextUtils.isEmpty(adPackage)) {
            boolean installed = AppContext.getInstance().isPackageInstalled(adPackage);
            if (!installed) {
                // Kept until the advertised package gets installed
                cacheAdPackage(adPackage, event);
            } else {
                try {
                    event.put(decode(467, '\0', 9).intern(), true);
                } catch (JSONException e) {
                    LogUtils.LogError(decode(0, '\0', 8).intern(), decode(476, '\0', 38).intern() + e.getLocalizedMessage());
                }
            }
        }

    }

    /**
     * Leaves an existing advertiser id untouched. Otherwise it reads the final URL, or the
     * destination URL if that is empty, and tries three extractions in order: package name, then
     * Amazon id, then host. The first non-empty result is stored together with its id type. If all
     * three are empty, the event stays unchanged.
     */
    private static void fillAdvertiserId(JSONObject event) {
        if (!event.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)) {
            try {
                String url = event.optString(LocalEventConsts.EVENT_KEY_FINAL_URL);
                if (TextUtils.isEmpty(url)) {
                    url = event.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL);
                }

                String packageName = DeviceInfo.extractFirstGroup(url);
                if (!TextUtils.isEmpty(packageName)) {
                    event.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, packageName);
                    event.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                    return;
                }

                String amazonId = DeviceInfo.extractGroup(url);
                if (!TextUtils.isEmpty(amazonId)) {
                    event.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, amazonId);
                    event.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.AMAZON_ID.getValue());
                    return;
                }

                String domain = DeviceInfo.getHost2(url);
                if (!TextUtils.isEmpty(domain)) {
                    event.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, domain);
                    event.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
                    return;
                }
            } catch (JSONException e) {
                LogUtils.LogError(decode(0, '\0', 8).intern(), decode(514, '\0', 33).intern(), e);
                return;
            }
        }

    }

    /**
     * Stores a copy of the event under the prefix plus the package name, so a later event for the
     * same package overwrites the earlier one. The expiry is the event timestamp plus one week.
     * For example, timestamp 1,000 gives 604,801,000. The timestamp is also copied into a second
     * field and then removed from the cached copy.
     */
    private static void cacheAdPackage(String adPackage, JSONObject event) {
        JSONObject cached = DeviceInfo.copyJson(event);
        // The timestamp or current time is read here and again below. Without a timestamp the two
        // reads can differ by a few milliseconds.
        Long sendUntil = cached.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) + WEEK_MILLIS;

        try {
            cached.put(decode(547, '\u0f84', 9).intern(), sendUntil);
            cached.put(decode(556, '\0', 3).intern(),
                    cached.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()));
        } catch (JSONException e) {
            LogUtils.LogError(decode(0, '\0', 8).intern(), decode(559, '\u6251', 38).intern() + e.getLocalizedMessage());
        }
        cached.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);

        AppContext.getInstance().getStore().putKey(decode(883, '\0', 19).intern() + adPackage, cached.toString());
    }

    /**
     * Reports an ad close. In safe mode, a close for an ad that was never displayed first reports
     * the display, unless it comes within 2000 ms of the previous close. For example, with the
     * last close at 5,000, a close at 6,500 (gap of 1,500) reports no display, while one at 7,500
     * (gap of 2,500) does. The close is sent before the hash is removed, so the ad can be reported
     * as displayed again later.
     */
    public final void onAdClosed(JSONObject event) {
        String adHash = event.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        if (event.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE)) {
            if (!this.displayedAdHashes.contains(adHash)) {
                if (event.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.lastClosedTime > 2000L) {
                    // A copy is passed because onAdDisplayed strips and adds fields, and the close
                    // event must keep its own.
                    this.onAdDisplayed(DeviceInfo.copyJson(event));
                }
            }
        }

        // Computed after the possible safe-mode display, which resets displayStartTime to the
        // close timestamp, so such a close reports about 0 ms displayed.
        this.setTimeDisplayed(event);
        fillAdvertiserId(event);
        if (this.adListener != null) {
            this.adListener.adClosed(event.optString(LocalEventConsts.EVENT_KEY_INTEGRATION),
                    Advertising.AdType.fromInt(event.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE)));
        }

        this.sendEvent(decode(597, '\0', 9).intern(), event);
        this.displayedAdHashes.remove(adHash);
        // Taken from the close event's timestamp rather than the clock, so the 2000 ms gap is
        // measured in event time.
        this.lastClosedTime = event.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * Every start counts. For example, a second start after the same display makes the count 2,
     * and the count is then added to this event and to later skip and completion events.
     */
    public final void onVideoStarted(JSONObject event) {
        this.videoStarted = true;
        ++this.videoStartCount;
        if (this.videoStartCount > 1) {
            this.putVideoStartCount(event);
        }

        this.setTimeDisplayed(event);
        this.sendEvent(decode(606, '\ufc57', 13).intern(), event);
    }

    /**
     * A skip does not change the counters. It only adds the count when more than one start was
     * seen.
     */
    public final void onVideoSkipped(JSONObject event) {
        if (this.videoStartCount > 1) {
            this.putVideoStartCount(event);
        }

        this.setTimeDisplayed(event);
        this.sendEvent(decode(619, '\0', 13).intern(), event);
    }

    /**
     * A completion without any earlier start since the display counts as one start. The count
     * field is still added only when the total exceeds 1.
     */
    public final void onVideoCompleted(JSONObject event) {
        if (!this.videoStarted) {
            ++this.videoStartCount;
        }

        if (this.videoStartCount > 1) {
            this.putVideoStartCount(event);
        }

        this.setTimeDisplayed(event);
        fillAdvertiserId(event);
        this.sendEvent(decode(632, '\ub8b6', 15).intern(), event);
    }

    public final void onBrowserDisplayed(JSONObject event) {
        this.sendEvent(decode(647, '\0', 13).intern(), event);
    }

    /**
     * Like onClickExtra, this resolves the ad package, so a browser click on an uninstalled
     * package is cached as well.
     */
    public final void onBrowserClicked(JSONObject event) {
        fillAdPackage(event);
        this.sendEvent(decode(660, '\u4ffb', 11).intern(), event);
    }

    public final void onBrowserClosed(JSONObject event) {
        this.sendEvent(decode(671, '\u9394', 10).intern(), event);
    }

    /**
     * Adds the current start count to the event. A put failure is logged and the event is sent
     * without the count.
     */
    private void putVideoStartCount(JSONObject event) {
        try {
            event.put(decode(681, '\u2c7a', 7).intern(), this.videoStartCount);
        } catch (JSONException e) {
            LogUtils.LogError(decode(0, '\0', 8).intern(), decode(688, '\0', 30).intern() + e.getLocalizedMessage());
        }

    }

    /**
     * Sends the cached events for packages that are now installed. It reads every cached entry
     * once, and for each installed app with an entry it removes the key before parsing, so a bad
     * entry is dropped rather than retried. The time to install is the install time minus the
     * original timestamp, which is the expiry minus a week. For example, an ad at 1,000 and an
     * install at 61,000 give 60,000. If no install time is known, the current time is used instead
     * and the result goes in a different field.
     */
    public final void resumeCachedPackageEvents(List<ApplicationInfo> installedApps) {
        KeevaStore store = AppContext.getInstance().getStore();
        String suffix = decode(718, '\uee61', 1).intern();
        Map entries = store.queryEntries(decode(883, '\0', 19).intern() + suffix);
        Iterator<ApplicationInfo> iterator = installedApps.iterator();

        while (iterator.hasNext()) {
            ApplicationInfo info = iterator.next();
            String packageName = info.packageName;
            // Keys are the shared prefix plus the package name, so the lookup is exact and
            // packages with no cached event are skipped.
            if (entries.containsKey(decode(883, '\0', 19).intern() + packageName)) {
                String cachedPackageName = info.packageName;
                String cachedJson = (String) entries.get(decode(883, '\0', 19).intern() + cachedPackageName);
                KeevaStore removeStore = AppContext.getInstance().getStore();
                String removedPackageName = info.packageName;
                removeStore.removeKey(decode(883, '\0', 19).intern() + removedPackageName);
                long installTime = AppContext.getInstance().getFirstInstallTime(info.packageName);

                try {
                    JSONObject cached = new JSONObject(cachedJson);
                    if (installTime > 0L) {
                        cached.put(decode(719, '\0', 14).intern(),
                                installTime - (cached.getLong(decode(547, '\u0f84', 9).intern()) - WEEK_MILLIS));
                    } else {
                        cached.put(decode(733, '\ud83d', 15).intern(),
                                System.currentTimeMillis() - (cached.getLong(decode(547, '\u0f84', 9).intern()) - WEEK_MILLIS));
                    }

                    // The expiry is internal to the cache and is removed before sending.
                    cached.remove(decode(547, '\u0f84', 9).intern());
                    this.sendEvent(decode(847, '\0', 13).intern(), cached);
                } catch (JSONException e) {
                    LogUtils.LogError(decode(0, '\0', 8).intern(), decode(748, '\0', 49).intern() + e.getLocalizedMessage());
                }
            }
        }

        // Runs after the sends, so only entries that were not sent and whose week has passed are
        // purged.
        purgeExpiredEntries();
    }

    /**
     * Queries the store again, so keys removed above are not seen. Any entry whose expiry is
     * earlier than now is removed, and that includes entries with no expiry field, since optLong
     * returns 0 for them. An entry that cannot be parsed is logged and left in place.
     */
    private static void purgeExpiredEntries() {
        KeevaStore store = AppContext.getInstance().getStore();
        String suffix = decode(718, '\uee61', 1).intern();
        Map entries = store.queryEntries(decode(883, '\0', 19).intern() + suffix);
        Iterator iterator = entries.keySet().iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();

            try {
                JSONObject cached = new JSONObject((String) entries.get(key));
                if (System.currentTimeMillis() > cached.optLong(decode(547, '\u0f84', 9).intern())) {
                    AppContext.getInstance().getStore().removeKey(key);
                }
            } catch (JSONException e) {
                LogUtils.LogError(decode(0, '\0', 8).intern(), decode(797, '\0', 50).intern() + e.getLocalizedMessage());
            }
        }

    }

    /**
     * Adds the time displayed as the event timestamp, or the current time, minus displayStartTime.
     * It does nothing when the field is already set or the ad is a banner or native type. A
     * missing ad type makes getInt throw, and the failure is logged with the event left unchanged.
     */
    private void setTimeDisplayed(JSONObject event) {
        try {
            if (event.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                return;
            }

            Advertising.AdType type = Advertising.AdType.fromInt(event.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            if (type == Advertising.AdType.BANNER || type == Advertising.AdType.NATIVE
                    || type == Advertising.AdType.NATIVE_HTML) {
                return;
            }

            event.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                    event.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
        } catch (JSONException e) {
            LogUtils.LogError(decode(0, '\0', 8).intern(), decode(860, '\0', 13).intern()
                    + LocalEventConsts.EVENT_KEY_TIME_DISPLAYED + decode(873, '\0', 10).intern() + e.getLocalizedMessage());
        }

    }

    /**
     * Hook called for every outgoing event. It may change the event in place or return extra
     * fields to merge into it, and returning null adds nothing.
     */
    public interface EventModifier {
        JSONObject modify(JSONObject event);
    }
}
