/* Stand-in for the Supersonic ad SDK's ad activity, only so that it can be started here. */
package com.supersonicads.sdk.controller;

import android.app.Activity;

/** The activity Supersonic shows its ads in. */
public class ControllerActivity extends Activity {
}
