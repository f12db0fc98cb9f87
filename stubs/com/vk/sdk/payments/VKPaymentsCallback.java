/* Stand-in for the VK SDK (VK sign-in, social API and billing), a service that can't be had here. */
package com.vk.sdk.payments;

public interface VKPaymentsCallback {

    void onUserState(boolean userCameFromStore);
}
