/*
 * Supplies an AttributionDataHandler with no body of its own, which AttributionHelper passes to
 * Singular.getAttributionData.
 */
package com.dralatec.traceback.integration;

import net.singular.sdk.AttributionDataHandler;

final class AttributionCallback implements AttributionDataHandler {
    /* package */ AttributionCallback() {
    }
}
