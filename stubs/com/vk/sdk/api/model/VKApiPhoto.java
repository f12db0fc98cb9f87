/* Stand-in for the VK SDK (VK sign-in, social API and billing), a service that can't be had here. */
package com.vk.sdk.api.model;

/** A photo already on VK, named by its attachment string, such as photo123_456. */
public class VKApiPhoto {

    private final String attachment;

    public VKApiPhoto(String attachment) {
        this.attachment = attachment;
    }

    public CharSequence toAttachmentString() {
        return attachment;
    }
}
