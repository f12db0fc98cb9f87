/*
 * A Check that reports a WebView's ad as displayed once a state cookie for the handler's ad hash
 * exists. It parses the cookie's JSON and posts it through postDisplayed when the handler retries,
 * or postDisplayedWithActivity otherwise. It then sets the state cookie, and two seconds later
 * sets the status cookie. A pending status on its own only sets the status cookie. Both cases
 * return true; otherwise false lets a poller try again.
 */
package com.dralatec.traceback.integration;

import android.os.Handler;
import android.webkit.WebView;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class SuccessHandler implements InterstitialWebHandler.Check {
    private InterstitialWebHandler owner;

    private WebView view;

    SuccessHandler(InterstitialWebHandler owner, WebView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final boolean check() {
        boolean rendered;

        if (InterstitialWebHandler.hasStateCookie(owner.adHash)) {
            JSONObject details = InterstitialWebHandler.parseJsonPayload(InterstitialWebHandler.readCookie(InterstitialWebHandler.cookieKeyFor(owner.adHash)));
            if (owner.shouldRetry()) {
                owner.postDisplayed(details, InterstitialWebHandler.activityOf(view));
            } else {
                //noinspection ConstantConditions
                owner.postDisplayedWithActivity(details, InterstitialWebHandler.activityOf(view));
            }

            InterstitialWebHandler.setStateCookie(owner.adHash);

            // The hash is captured now, so the delayed task uses this value even if owner.adHash
            // changes during the two seconds.
            final String hash = owner.adHash;
            new Handler().postDelayed(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    InterstitialWebHandler.setStatusCookie(hash);
                }
            }, 2000);

            rendered = true;
        } else if (InterstitialWebHandler.isStatusPending(owner.adHash)) {
            InterstitialWebHandler.setStatusCookie(owner.adHash);

            rendered = true;
        } else {
            rendered = false;
        }

        return rendered;
    }
}
