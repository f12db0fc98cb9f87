/*
 * Reacts to activity lifecycle callbacks only for the configured activity class, matched exactly
 * or by subclass. When that activity attaches, it finds the activity's WebView by id and tag,
 * hooks its WebViewClient and starts verification when a token exists. If the WebView is not laid
 * out yet, a one-shot layout listener on the content view does the hooking later. The
 * hasSavedState flag records that a display was already reported, and it is written to and read
 * back from the instance-state Bundle. Because of this, a recreated activity posts its display
 * with a do-not-send marker instead of reporting it again. Stop and close callbacks on a finishing
 * activity clear that flag and report the close.
 */
package com.dralatec.traceback.integration;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the lifecycle of a target activity to {@link InterstitialWebHandler} for the
 * WebView that activity hosts.
 */
public final class WebViewTracker extends InterstitialWebHandler {
    /**
     * Mixed into every character by decode, multiplied by that character's index.
     */
    private static final long XOR_KEY = -7301568212425319626L;
    private static final char[] ENCODED_CHARS = {};
    /**
     * Bundle key under which hasSavedState is saved and restored across activity recreation.
     */
    private static final String SAVED_STATE_KEY = decode(28, 202, '\0').intern();

    /**
     * Stays null when the configured activity name cannot be resolved, which makes writeCookie
     * reject every activity and so disables every lifecycle hook.
     */
    private Class targetClass;
    /**
     * When true, any subclass of targetClass also matches; otherwise only the exact class does.
     */
    private boolean matchSubclasses;
    /**
     * viewTag and viewId select which WebView ActivityTracker.findViewOfType returns for the
     * activity.
     */
    private String viewTag;
    private int viewId;
    /**
     * When true, the ad hash names the WebView instance rather than the hosting activity.
     */
    private boolean logHash;

    /**
     * True once a display has been reported for the current activity; notifyDisplayed uses it to
     * avoid a second report, and it survives recreation through the Bundle.
     */
    private boolean hasSavedState = false;
    /**
     * Set on attach, or on restore with a saved flag; the stop and close handlers act only while
     * it is true.
     */
    private boolean wasRestored = false;
    /**
     * Set when instance state is saved and cleared on attach, so onActivityStopped does not report
     * a close for an activity that saved state since attaching.
     */
    private boolean savedOnce = false;
    /**
     * Set when the activity is created from a Bundle, so onAttach redoes the WebView hooking
     * instead of handing the reattach to the base class.
     */
    private boolean restorePending = false;

    public WebViewTracker(String activityName, String adPrefix, String adName,
                          boolean showAlert, List<String> adDomains, String viewTag, int viewId,
                          boolean logHash, List<String> allowedURLs, boolean deepTrack,
                          boolean matchSubclasses) {
        super(adPrefix, adName, showAlert, adDomains, allowedURLs, deepTrack);

        try {
            // Resolved once here; a missing class is logged and leaves targetClass null.
            this.targetClass = Class.forName(activityName);
        } catch (ClassNotFoundException e) {
            LogUtils.LogError(decode(30, 0, '\ud2b2').intern(),
                    decode(29, 30, '\uc287').intern() +
                            activityName + decode(2, 59, '\0').intern() +
                            e.getLocalizedMessage());
        }

        this.viewTag = viewTag;
        this.viewId = viewId;
        this.logHash = logHash;
        this.matchSubclasses = matchSubclasses;
    }

    /**
     * Restores hasSavedState from the Bundle. A fresh create (null Bundle) starts with no reported
     * display, and any non-null Bundle marks a restore as pending even when the saved flag was
     * false.
     */
    protected final void onActivityCreated(Activity activity, Bundle bundle) {
        if (activity != null && writeCookie(activity.getClass().getName())) {
            wasRestored = false;
            if (bundle != null) {
                hasSavedState = bundle.getBoolean(SAVED_STATE_KEY);
                if (hasSavedState) {
                    wasRestored = true;
                }
                restorePending = true;
            } else {
                hasSavedState = false;
            }
        }
    }

    /**
     * Persists the display flag so onActivityCreated can read it back, and records that a save
     * happened since the last attach.
     */
    protected final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if (activity != null && writeCookie(activity.getClass().getName())) {
            if (bundle != null) {
                bundle.putBoolean(SAVED_STATE_KEY, hasSavedState);
            }

            savedOnce = true;
        }
    }

    /**
     * Decodes an obfuscated string stored in {@link #ENCODED_CHARS}.
     */
    private static String decode(int length, int offset, char key) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each output char is the encoded char at offset+i XORed with i*XOR_KEY and with key;
            // the cast keeps only the low 16 bits of the long product, and reads cover indices
            // offset through offset+length-1.
            chars[i] = (char) (ENCODED_CHARS[offset + i] ^ i * XOR_KEY ^ key);
        }
        return new String(chars);
    }

    /**
     * Records an attach event and resets the per-attach flags before any early exit, so stop and
     * close handling see the latest attach even when no WebView gets hooked.
     */
    @Override
    protected final void onAttach(final Activity activity) {
        if (activity == null || !writeCookie(activity.getClass().getName())) {
            return;
        }

        reportEvent(decode(11, 61, '\0').intern(), activity.getClass().getName());
        savedOnce = false;
        this.wasRestored = true;

        // A display already reported with no restore pending means this instance was hooked
        // before, so the base class handles the reattach.
        if (hasSavedState && !restorePending) {
            super.onAttach(activity);
            this.restorePending = false;
            return;
        }

        // A finishing activity is not hooked at all.
        if (activity.isFinishing()) {
            this.restorePending = false;
            return;
        }

        // The activity's identity hash in hex is the default ad hash; for example, a hashCode of
        // 255 becomes "ff" and -1 becomes "ffffffff".
        this.setAdHash(Integer.toHexString(activity.hashCode()));
        // With neither a token nor verification enabled there is nothing to hook, so only the
        // display is reported.
        if (!hasToken() && !isVerificationEnabled()) {
            this.notifyDisplayed(activity);
            return;
        }

        WebView view = ActivityTracker.findViewOfType(activity,
                WebView.class, this.viewId, this.viewTag);
        if (view == null) {
            // The WebView is not laid out yet: hook it once the content view lays it out
            View content = activity.findViewById(android.R.id.content);
            if (content == null) {
                this.notifyDisplayed(activity);
                return;
            }
            final WebViewTracker tracker = this;
            // The listener stays registered until a WebView appears, then removes itself so later
            // layouts do not hook again. It calls the overriding hookWebViewClient and
            // startVerification, so the ready cookie is set and verification still requires a
            // token.
            content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View changedView, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    WebView webView = ActivityTracker.findViewOfType(activity,
                            WebView.class, tracker.viewId, tracker.viewTag);
                    if (webView != null) {
                        if (tracker.logHash) {
                            tracker.setAdHash(Integer.toHexString(webView.hashCode()));
                        }

                        View contentView = activity.findViewById(android.R.id.content);
                        if (contentView != null) {
                            contentView.removeOnLayoutChangeListener(this);
                        }
                        tracker.hookWebViewClient(webView);
                        tracker.startVerification(webView);
                    }
                }
            });
            // The display is reported right away, not when the deferred hook fires.
            this.notifyDisplayed(activity);
            return;
        }

        if (logHash) {
            this.setAdHash(Integer.toHexString(view.hashCode()));
        }
        // Calls the base hook directly and sets the ready cookie itself, the same two steps the
        // hookWebViewClient override performs.
        super.hookWebViewClient(view);
        this.setReadyCookie(this.getAdHash());
        this.notifyDisplayed(activity);
        if (hasToken()) {
            super.startVerification(view);
        }
        this.restorePending = false;
    }

    @Override
    protected final void hookWebViewClient(WebView webView) {
        super.hookWebViewClient(webView);
        this.setReadyCookie(this.getAdHash());
    }

    @Override
    protected final void startVerification(WebView view) {
        if (this.hasToken()) {
            super.startVerification(view);
        }
    }

    @Override
    protected final void scheduleRetry(final Activity activity) {
        if (activity == null) {
            return;
        }
        if (writeCookie(activity.getClass().getName())) {
            reportEvent(decode(10, 72, '\u0c9b').intern(),
                    activity.getClass().getName());
            if (hasSavedState) {
                super.scheduleRetry(activity);
            }
        }
    }

    /**
     * Only runs the class-match check on the payload and discards its result.
     */
    protected final void parseJsonPayload(String payload) {
        this.writeCookie(payload);
    }

    /**
     * A finishing activity that attached and has not saved state since then counts as closed; the
     * flag is cleared before the base close.
     */
    protected final void onActivityStopped(Activity activity) {
        if (activity != null && writeCookie(activity.getClass().getName())
                && wasRestored && !savedOnce && activity.isFinishing()) {
            hasSavedState = false;
            super.notifyClosed(activity);
        }
    }

    /**
     * Unlike onActivityStopped, this requires a reported display but ignores whether state was
     * saved.
     */
    protected final void onActivityClosed(Activity activity) {
        if (activity != null && writeCookie(activity.getClass().getName())
                && wasRestored && hasSavedState && activity.isFinishing()) {
            hasSavedState = false;
            super.notifyClosed(activity);
        }
    }

    /**
     * Sends eventName with a JSON object that maps one field to the activity name; if putting that
     * field fails, the error is logged and the empty object is still sent.
     */
    private static void reportEvent(String eventName, String activityName) {
        JSONObject eventMetadata = new JSONObject();
        try {
            eventMetadata.put(decode(7, 82, '\u6e4b').intern(),
                    activityName);
        } catch (JSONException e) {
            LogUtils.LogError(decode(30, 0, '\ud2b2').intern(),
                    decode(36, 97, '\ubd9d').intern()
                            + e.getLocalizedMessage());
        }
        AppContext.getInstance().trackEvent(eventName, eventMetadata);
    }

    /**
     * Writes nothing: it resolves the given class name and tells whether it matches targetClass,
     * giving false when either class is unknown. For example, with matchSubclasses true and a base
     * activity as the target, any activity extending it passes.
     */
    private boolean writeCookie(String activityName) {
        Class givenActivityClass;
        try {
            givenActivityClass = Class.forName(activityName);
        } catch (ClassNotFoundException e) {
            LogUtils.LogError(decode(30, 0, '\ud2b2').intern(),
                    decode(37, 133, '\0').intern() + activityName +
                            decode(2, 59, '\0').intern() + e.getLocalizedMessage());
            return false;
        }

        if (this.targetClass == null) {
            return false;
        }

        return this.matchSubclasses ? this.targetClass.isAssignableFrom(givenActivityClass) : this.targetClass.equals(givenActivityClass);
    }

    /**
     * The first display for this activity is reported normally and sets the flag; any later one is
     * posted with the do-not-send marker, or with empty metadata if building it failed.
     */
    @Override
    protected final void notifyDisplayed(Object sender) {
        switch (!hasSavedState ?
                0 : 1) {
            case 1:
                JSONObject eventMetadata = new JSONObject();
                try {
                    eventMetadata.put(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT, true);
                } catch (JSONException e) {
                    LogUtils.LogError(decode(30, 0, '\ud2b2').intern(),
                            decode(32, 170, '\0').intern()
                                    + e.getLocalizedMessage());
                }
                super.postDisplayed(eventMetadata, sender);
                break;
            default:
                hasSavedState = true;
                super.notifyDisplayed(sender);
        }
    }

    @Override
    protected final void notifyClosed(Object sender) {
        this.hasSavedState = false;
        super.notifyClosed(sender);
    }

    /**
     * The check is skipped until a display has been reported.
     */
    @Override
    protected final boolean shouldSkipCheck() {
        return !hasSavedState;
    }

    /**
     * This tracker never asks the base class to retry.
     */
    @Override
    protected final boolean shouldRetry() {
        return false;
    }
}
