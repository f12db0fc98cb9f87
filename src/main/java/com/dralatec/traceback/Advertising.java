/*
 * Wraps the AdType enum, which pairs each ad kind with a fixed lowercase string, so
 * INTERSTITIAL.getValue() gives "interstitial" rather than the constant's name.
 */
package com.dralatec.traceback;

public class Advertising {

    /** The kinds of ad an integration reports; getValue is what events carry. */
    public enum AdType {
        INTERSTITIAL("interstitial"),
        APP_WALL("app_wall"),
        REWARDED_VIDEO("rewarded_video");

        private final String value;

        AdType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
