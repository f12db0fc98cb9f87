/* Stand-in for the VK SDK (VK sign-in, social API and billing), a service that can't be had here. */
package com.vk.sdk.api;

import java.util.LinkedHashMap;
import java.util.Map;

/** A request's parameters, by name, in the order given. */
public class VKParameters extends LinkedHashMap<String, Object> {

    public VKParameters() {
    }

    public VKParameters(Map<?, ?> from) {
        for (Map.Entry<?, ?> entry : from.entrySet()) {
            put(String.valueOf(entry.getKey()), entry.getValue());
        }
    }
}
