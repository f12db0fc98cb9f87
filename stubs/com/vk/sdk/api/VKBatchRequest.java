/* Stand-in for the VK SDK (VK sign-in, social API and billing), a service that can't be had here. */
package com.vk.sdk.api;

import com.vk.sdk.VKSdk;

/** Several requests sent as one: all are answered together, or the batch fails as a whole. */
public class VKBatchRequest {

    private final VKRequest[] requests;

    public VKBatchRequest(VKRequest... requests) {
        this.requests = requests;
    }

    public void executeWithListener(VKBatchRequestListener listener) {
        if (!VKSdk.isLoggedIn()) {
            listener.onError(new VKError("user is not logged in"));
            return;
        }
        // The listener is called before this method returns, whereas the VK SDK answers later,
        // once the server replies.
        VKResponse[] responses = new VKResponse[requests.length];
        for (int i = 0; i < requests.length; i++) {
            if (requests[i] == null) {
                listener.onError(new VKError("no request at index " + i));
                return;
            }
            responses[i] = requests[i].response();
        }
        listener.onComplete(responses);
    }

    public abstract static class VKBatchRequestListener {

        public void onComplete(VKResponse[] responses) {
        }

        public void onError(VKError error) {
        }
    }
}
