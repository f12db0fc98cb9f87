/* Stand-in for the Chartboost SDK, an ad service that can't be had here. */
package com.chartboost.sdk.Model;

public class CBError {

    public enum CBImpressionError { INTERNAL, NO_AD_FOUND }

    public enum CBClickError { URI_INVALID, URI_UNRECOGNIZED }
}
