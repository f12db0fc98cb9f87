/* Stand-in for the Chartboost SDK, an ad service that can't be had here. */
package com.chartboost.sdk;

import android.app.Activity;

/** The activity the SDK shows its full-screen ads in. */
public class CBImpressionActivity extends Activity {
}
