/*
 * Supplies object fields to IntegrationUtils by delegating to DeviceInfo.getAllFields with its
 * flag set to true.
 */
package com.dralatec.traceback.integration;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class ClientProvider implements IntegrationUtils.FieldGetter {
    private InterstitialWebHandler outer;

    ClientProvider(InterstitialWebHandler outer) {
        this.outer = outer;
    }

    @Override
    public final Field[] get(Object source) {
        return DeviceInfo.getAllFields(source, true);
    }
}
