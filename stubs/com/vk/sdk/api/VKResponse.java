/* Stand-in for the VK SDK (VK sign-in, social API and billing), a service that can't be had here. */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

    public VKRequest request;
    public JSONObject json;
}
