/*
 * Task that calls InterstitialWebHandler.hookWebViewClient for the stored handler and WebView, so
 * hooking can be posted or scheduled instead of done inline.
 */
package com.dralatec.traceback.integration;

import android.webkit.WebView;

import com.dralatec.traceback.SafeRunnable;

final class FailureHandler extends SafeRunnable {
    private InterstitialWebHandler owner;

    private WebView view;

    FailureHandler(InterstitialWebHandler owner, WebView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void safeRun() {
        InterstitialWebHandler.hookWebViewClient(owner, view);
    }
}
