/* Stand-in for the VK SDK (VK sign-in, social API and billing), a service that can't be had here. */
package com.vk.sdk.api;

import com.vk.sdk.VKSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call of a VK API method. With no server here, a logged-in session is answered with
 * {"response":{"method":…,"params":{…}}}, the method and the parameters this request was given; a
 * logged-out one with an error.
 */
public class VKRequest {

    public final String methodName;
    private final VKParameters parameters;

    public VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        this.parameters = parameters;
    }

    /**
     * Nothing is sent to a server, and the listener is called before this method returns; the VK
     * SDK sends the request over the network and calls back later.
     */
    public void executeWithListener(VKRequestListener listener) {
        if (!VKSdk.isLoggedIn()) {
            listener.onError(new VKError("user is not logged in"));
            return;
        }
        listener.onComplete(response());
    }

    VKResponse response() {
        VKResponse response = new VKResponse();
        response.request = this;
        try {
            JSONObject answer = new JSONObject().put("method", methodName).put("params", new JSONObject(parameters));
            response.json = new JSONObject().put("response", answer);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return response;
    }

    public abstract static class VKRequestListener {

        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
