/*
 * Follows instances of a layout class, named at construction, as they enter and leave the app's
 * view hierarchy, and ties each one to the WebView inside it. A listener registered with
 * ViewFrameTracker on the main thread finds the first descendant of that class in each added or
 * removed view. It records the descendant in a weak map so each view is handled once, and reports
 * it displayed or closed. When a token or client wrapping is in use, it also hooks the WebView's
 * client and starts verification. Retries and checks only proceed while the map is non-empty.
 */
package com.dralatec.traceback.integration;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dralatec.traceback.LogUtils;

import java.util.List;
import java.util.WeakHashMap;

/**
 * This class is responsible for listening to the app screen for WebView's added to or
 * removed from it.
 */
public final class LayoutWebViewTracker extends InterstitialWebHandler {
    private Class targetClass;
    private String viewTag;

    public LayoutWebViewTracker(String layoutClassFullPath, String bridgeShim, String bridgeCallbackToken, boolean injectBridge, List<String> jsViews, String adHash, List<String> allowedUrls, boolean useRetries) {
        super(bridgeShim, bridgeCallbackToken, injectBridge, jsViews, allowedUrls, useRetries);

        try {
            // If the class cannot be loaded, the constructor logs and returns before any listener
            // is registered, so this tracker never reports anything.
            this.targetClass = Class.forName(layoutClassFullPath);
        } catch (ClassNotFoundException e) {
            LogUtils.LogDebug(decodeString(28, 0, '\u7e18').intern(), decodeString(31, 28, '\0').intern() + layoutClassFullPath + decodeString(2, 59, '\0').intern() + e.getLocalizedMessage());

            return;
        }
        this.viewTag = adHash;

        ViewFrameTracker viewTrackerInstance = ViewFrameTracker.getInstance();
        final LayoutWebViewTracker tracker = this;
        ViewFrameTracker.ViewListener listener = new ViewFrameTracker.ViewListener() {
            @Override
            public void onViewAdded(View parent) {
                final View childView = tracker.findChildView(parent, tracker.targetClass);
                if (childView == null) {
                    return;
                }
                // Prevent WebView's being notified to the tracker multiple times.
                if (trackedViews.containsKey(childView)) {
                    return;
                }
                trackedViews.put(childView, true);
                // The ad hash is the child view's hashCode in hex (for example, 255 gives "ff"),
                // so each new view instance gets its own hash.
                tracker.setAdHash(Integer.toHexString(childView.hashCode()));

                // With no token and no client wrapping there is nothing to hook, so the view is
                // only reported as displayed.
                if (!tracker.hasToken() && !tracker.isWrapClient()) {
                    tracker.notifyDisplayed(childView);

                    return;
                }

                WebView newWebView = tracker.findWebView(childView);
                // The WebView may be attached after its container. The listener checks again on
                // every layout pass and removes itself after the first hit, so the hook is
                // installed once.
                if (newWebView == null) {
                    childView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            WebView webView = tracker.findWebView(childView);
                            if (webView != null) {
                                childView.removeOnLayoutChangeListener(this);
                                tracker.hookWebViewClient(webView);
                                tracker.startVerification(webView);
                            }
                        }
                    });
                    tracker.notifyDisplayed(childView);

                    return;
                }

                tracker.hookWebViewClient(newWebView);
                tracker.notifyDisplayed(childView);

                // Calls the superclass directly, skipping this class's override, because the token
                // was just checked.
                if (tracker.hasToken()) {
                    LayoutWebViewTracker.super.startVerification(newWebView);
                }
            }

            @Override
            public void onViewRemoved(View parent) {
                View childView = tracker.findChildView(parent, tracker.targetClass);
                // Only views this tracker recorded are reported closed. Removing a view from the
                // map lets it be tracked again if it is re-added.
                if (childView != null && trackedViews.remove(childView) != null) {
                    tracker.notifyClosed(childView);
                }
            }
        };
        // Registration is posted to the main looper, so the listener only becomes active after the
        // constructor returns and the main thread runs the post.
        new Handler(Looper.getMainLooper()).post(new ViewFrameRegistration(viewTrackerInstance, listener));
    }

    // View's tracked by this LayoutWebViewTracker.
    private WeakHashMap<View,Boolean> trackedViews = new WeakHashMap<View, Boolean>();

    /**
     * Pre-order depth-first search that returns the first descendant (never startView itself)
     * whose class is layoutTypeClass or a subclass. A child's whole subtree is searched before its
     * next sibling. Returns null when startView is not a ViewGroup.
     */
    private View findChildView(View startView, Class layoutTypeClass) {
        View matchedView = null;
        if (startView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) startView;
            for (int k = 0; k < viewGroup.getChildCount(); k ++) {
                View child = viewGroup.getChildAt(k);
                if (layoutTypeClass.isAssignableFrom(child.getClass())) {
                    matchedView = child;

                    break;
                } else {
                    matchedView = findChildView(child, layoutTypeClass);
                    if (matchedView != null) {

                        break;
                    }
                }
            }
        }

        return matchedView;
    }

    private WebView findWebView(View startView) {
        // Collects the WebViews under startView that match viewTag through
        // ActivityTracker.collectViews; if several match, the first in the returned list is used.
        List<View> candidateViews = ActivityTracker.collectViews(startView, WebView.class, viewTag, true, false);

        WebView matched = null;
        if (candidateViews.size() > 0) {
            matched = (WebView) candidateViews.get(0); // take first match
        }

        return matched;
    }

    @Override
    protected boolean shouldSkipCheck() {
        // Checks are skipped while no layout view is tracked.
        return trackedViews.isEmpty();
    }

    @Override
    protected boolean shouldRetry() {
        // Returning false makes SuccessHandler report display through postDisplayedWithActivity
        // instead of postDisplayed.
        return false;
    }

    @Override
    protected void startVerification(WebView webView) {
        // Verification needs a token; without one the call does nothing, which also covers calls
        // from the layout-change listener.
        if (!hasToken()) {
            return;
        }
        super.startVerification(webView);
    }

    @Override
    protected void scheduleRetry(final Activity rootActivity) {
        // No retry is scheduled once every tracked view has been removed or collected.
        if (trackedViews.isEmpty()) {
            return;
        }
        super.scheduleRetry(rootActivity);
    }

    private static long decodeKey = 2218476474153586120L;
    private static char[] decodeTable = new char[]{};
    private static int paritySeed = 1;

    /**
     * Builds a string of length chars from decodeTable starting at offset. Each char is XORed with
     * its index times decodeKey and with the key char, then truncated to 16 bits.
     */
    private static String decodeString(int length, int offset, char key) {
        char[] buffer = new char[length];
        int i = 0;
        while (i < length) {
            if ((paritySeed + 25) % 2 != 0) {
            }
            buffer[i] = (char) (decodeTable[offset + i] ^ i * decodeKey ^ key);
            i++;
        }

        return new String(buffer);
    }
}
