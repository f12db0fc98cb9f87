/*
 * Wraps an existing WebViewClient so that URL loads inside a tracked WebView are reported as
 * clicks to the owning InterstitialWebHandler. shouldOverrideUrlLoading checks each URL against
 * the owner's whitelist. reportClick then builds a JSON payload with the URL and a source label,
 * and hands it to postClickedWithListener together with the Activity found for the WebView. The
 * return value always comes from the superclass, so reporting a click never changes whether a load
 * is overridden.
 */
package com.dralatec.traceback.integration;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class ClickInterceptClient extends WrappedWebViewClient {
    private InterstitialWebHandler owner;

    private WebView webView;
    private static int[] decodeTable = new int[]{};

    /**
     * Rebuilds a string from packed ints: each int holds two 16-bit chars, high half first. Each
     * pair of ints (four chars) is passed through BlockCipher.encrypt with a copy of the key
     * table. The length argument is the result length in chars; it is kept negated in bufferLength
     * because length is then reused as the read index.
     */
    private static String decodeString(int[] encoded, int length) {
        int bufferLength = - length;
        char[] buffer = new char[4];
        char[] decoded = new char[encoded.length << 1];
        length = 0;
        int[] key = decodeTable.clone();
        while (true) {
            // Exits once every int has been consumed; encoded is read two ints per pass, so it is
            // expected to have even length.
            switch (length < encoded.length? 'A' : '+') {
                case 'A':
                    break;
                case '+':
                default:
                    return new String(decoded, 0, - bufferLength);
            }
            buffer[0] = (char) (encoded[length] >>> 16);
            buffer[1] = (char) encoded[length];
            buffer[2] = (char) (encoded[length + 1] >>> 16);
            buffer[3] = (char) encoded[length + 1];
            BlockCipher.encrypt(buffer, key);
            decoded[length << 1] = buffer[0];
            decoded[(length << 1) + 1] = buffer[1];
            decoded[(length << 1) + 2] = buffer[2];
            decoded[(length << 1) + 3] = buffer[3];
            length += 2;
        }
    }

    ClickInterceptClient(InterstitialWebHandler outer, WebViewClient innerWebViewClient, WebView webView) {
        super(innerWebViewClient);
        this.owner = outer;
        this.webView = webView;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // If the whitelist array is not empty, only URL's that start with whitelisted URL's will
        // trigger the click handler below.
        if (owner.whitelist != null && !owner.whitelist.isEmpty()) {
            // Check against whitelisted URL's.
            for (String entry : owner.whitelist) {
                // Prefix match: an entry "abc" matches the URL "abcdef". The break means a load is
                // reported at most once, even if several entries match.
                if (url.startsWith(entry)) {
                    reportClick(url);

                    break;
                }
            }
        } else {
            // A null or empty whitelist means every URL load counts as a click.
            reportClick(url);
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * A JSONException is only logged, so the payload can still be posted partly filled.
     */
    private void reportClick(String url) {
        JSONObject details = new JSONObject();
        try {
            details.put(LocalEventConsts.EVENT_KEY_CLICK_URL, url);
            details.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, decodeString(new int[]{}, 3).intern());
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(new int[]{}, 22).intern(), decodeString(new int[]{}, 27).intern() + e.getLocalizedMessage());
        }

        //noinspection ConstantConditions
        owner.postClickedWithListener(details, this, InterstitialWebHandler.activityOf(webView));
    }
}
