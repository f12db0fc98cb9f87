/* Stand-in for the VK SDK (VK sign-in, social API and billing), a service that can't be had here. */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;
import com.vk.sdk.payments.VKPaymentsCallback;

/**
 * The session. login asks the VK login activity for a token, with this SDK's own request code;
 * the host's answer (RESULT_OK with an "access_token" and "user_id" in its data, or a cancel) comes
 * back through onActivityResult.
 */
public class VKSdk {

    public static final String ACTION_LOGIN = "com.vk.sdk.action.LOGIN";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";

    private static final int LOGIN_REQUEST_CODE = 0x564B;
    private static final VKSdk INSTANCE = new VKSdk();

    private static int appId;
    private static VKAccessToken token;

    public static VKSdk customInitialize(Context context, int appId, String apiVersion) {
        // The context and API version are ignored here; the VK SDK keeps the version for the
        // requests it sends.
        VKSdk.appId = appId;
        return INSTANCE;
    }

    /** Billing needs nothing more to start here. */
    public VKSdk withPayments() {
        return this;
    }

    public static void login(Activity activity, String... scope) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putExtra("client_id", appId)
                .putExtra("scope", TextUtils.join(",", scope));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /** Handles the login's result only, and says whether it did. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        String accessToken = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_OK && accessToken != null) {
            VKAccessToken newToken = new VKAccessToken(accessToken, data.getStringExtra(EXTRA_USER_ID));
            setToken(newToken);
            callback.onResult(newToken);
        } else {
            callback.onError(new VKError("login canceled"));
        }
        return true;
    }

    public static void logout() {
        setToken(null);
    }

    public static boolean isLoggedIn() {
        return token != null;
    }

    /** Billing answers unpaid: the user did not come from the VK store. */
    public static void requestUserState(Context context, VKPaymentsCallback callback) {
        callback.onUserState(false);
    }

    private static void setToken(VKAccessToken newToken) {
        VKAccessToken oldToken = token;
        token = newToken;
        if (oldToken != newToken) {
            VKAccessTokenTracker.tokenChanged(oldToken, newToken);
        }
    }
}
