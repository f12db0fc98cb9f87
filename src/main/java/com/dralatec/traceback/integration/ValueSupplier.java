/*
 * Field filter for IntegrationUtils that accepts a field only when its declared type is exactly
 * WebViewClient; fields declared as a subclass are rejected, because equals is used rather than
 * isAssignableFrom.
 */
package com.dralatec.traceback.integration;

import android.webkit.WebViewClient;

import com.dralatec.traceback.IntegrationUtils;

final class ValueSupplier implements IntegrationUtils.ObjectFieldChecker {
    private InterstitialWebHandler outer;

    ValueSupplier(InterstitialWebHandler outer) {
        this.outer = outer;
    }

    @Override
    public final boolean check(IntegrationUtils.ObjectField objectField) {
        return WebViewClient.class.equals(objectField.getField().getType());
    }
}
