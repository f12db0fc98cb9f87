/* Stand-in for the VK SDK (VK sign-in, social API and billing), a service that can't be had here. */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<T> {

    void onResult(T result);

    void onError(VKError error);
}
