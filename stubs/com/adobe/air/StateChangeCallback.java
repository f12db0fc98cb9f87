/* Stand-in for the Adobe AIR runtime (the host that loads native extensions), which can't be had here. */
package com.adobe.air;

import android.content.res.Configuration;

public interface StateChangeCallback {

    void onActivityStateChanged(AndroidActivityWrapper.ActivityState state);

    void onConfigurationChanged(Configuration config);
}
