/*
 * Decorates a WebViewClient by relaying each callback it overrides to the client given at
 * construction, and falls back to plain WebViewClient behaviour when that client is null.
 * Callbacks that return a value, plus the form-resubmission, SSL, client-certificate and HTTP-auth
 * callbacks, use the base class only when no client is wrapped. All other overridden callbacks
 * call the wrapped client first and then the base class. getWrappedWebViewClient exposes the inner
 * client so callers can reach it through the WebViewClientWrapper interface.
 */
package com.dralatec.traceback.integration;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.WebViewClientWrapper;

/**
 * Subclass of WebViewClient that takes WebViewClient as a wrapper and doesn't do any
 * functionality by itself; every callback is forwarded to the wrapped client.
 */
public class WrappedWebViewClient extends WebViewClient implements WebViewClientWrapper {

    /**
     * May be null; each callback then behaves as the plain base class would.
     */
    private WebViewClient wrappedClient;

    public WrappedWebViewClient(WebViewClient client) {
        wrappedClient = client;
    }

    @Override
    public WebViewClient getWrappedWebViewClient() {
        return wrappedClient;
    }

    /**
     * Returns the wrapped client's decision; the base default is consulted only when nothing is
     * wrapped, so the two answers are never combined.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean ret = false;

        if (wrappedClient != null) {
            ret = wrappedClient.shouldOverrideUrlLoading(view, url);
        } else {
            ret = super.shouldOverrideUrlLoading(view, url);
        }

        return ret;
    }

    /**
     * Notification-only callbacks run the wrapped client first, then the base class, so both see
     * every page start.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (wrappedClient != null) {
            wrappedClient.onPageStarted(view, url, favicon);
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (wrappedClient != null) {
            wrappedClient.onPageFinished(view, url);
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (wrappedClient != null) {
            wrappedClient.onLoadResource(view, url);
        }

        super.onLoadResource(view, url);
    }

    /**
     * Whatever the wrapped client returns, including null to let the WebView load normally, is
     * passed back unchanged.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse ret = null;

        if (wrappedClient != null) {
            ret = wrappedClient.shouldInterceptRequest(view, url);
        } else {
            ret = super.shouldInterceptRequest(view, url);
        }

        return ret;
    }

    /**
     * Same rule as the URL-string overload, applied to the request-object variant.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse ret = null;

        if (wrappedClient != null) {
            ret = wrappedClient.shouldInterceptRequest(view, request);
        } else {
            ret = super.shouldInterceptRequest(view, request);
        }

        return ret;
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (wrappedClient != null) {
            wrappedClient.onTooManyRedirects(view, cancelMsg, continueMsg);
        }

        super.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (wrappedClient != null) {
            wrappedClient.onReceivedError(view, errorCode, description, failingUrl);
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * The base class answers the resubmission request itself, so it runs only when no client is
     * wrapped; calling both would resolve the same request twice.
     */
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (wrappedClient != null) {
            wrappedClient.onFormResubmission(view, dontResend, resend);
        } else {
            super.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (wrappedClient != null) {
            wrappedClient.doUpdateVisitedHistory(view, url, isReload);
        }

        super.doUpdateVisitedHistory(view, url, isReload);
    }

    /**
     * Accepting or cancelling the SSL error is left to the wrapped client alone, because the base
     * default cancels it.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (wrappedClient != null) {
            wrappedClient.onReceivedSslError(view, handler, error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * As with SSL errors, the base default would answer the certificate request, so it runs only
     * without a wrapped client.
     */
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (wrappedClient != null) {
            wrappedClient.onReceivedClientCertRequest(view, request);
        } else {
            super.onReceivedClientCertRequest(view, request);
        }
    }

    /**
     * The base default cancels the auth request, so it is used only when nothing is wrapped.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (wrappedClient != null) {
            wrappedClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    /**
     * The wrapped client alone decides whether the WebView skips the key event.
     */
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        boolean ret = false;
        if (wrappedClient != null) {
            ret = wrappedClient.shouldOverrideKeyEvent(view, event);
        } else {
            ret = super.shouldOverrideKeyEvent(view, event);
        }

        return ret;
    }

    /**
     * Unhandled key events reach the wrapped client and then the base class.
     */
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (wrappedClient != null) {
            wrappedClient.onUnhandledKeyEvent(view, event);
        }

        super.onUnhandledKeyEvent(view, event);
    }

    /**
     * The general input-event variant follows the same wrapped-then-base order.
     */
    @Override
    public void onUnhandledInputEvent(WebView view, InputEvent event) {
        if (wrappedClient != null) {
            wrappedClient.onUnhandledInputEvent(view, event);
        }

        super.onUnhandledInputEvent(view, event);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (wrappedClient != null) {
            wrappedClient.onScaleChanged(view, oldScale, newScale);
        }

        super.onScaleChanged(view, oldScale, newScale);
    }

    /**
     * Login requests follow the same wrapped-then-base order as the other notifications.
     */
    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (wrappedClient != null) {
            wrappedClient.onReceivedLoginRequest(view, realm, account, args);
        }

        super.onReceivedLoginRequest(view, realm, account, args);
    }
}
