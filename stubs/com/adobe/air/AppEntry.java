/* Stand-in for the Adobe AIR runtime (the host that loads native extensions), which can't be had here. */
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The activity the runtime runs the app in. It is the activity every context serves, and it hands
 * its results and state changes to the extensions through AndroidActivityWrapper.
 */
public class AppEntry extends Activity {

    private final AndroidActivityWrapper wrapper = AndroidActivityWrapper.GetAndroidActivityWrapper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wrapper.setActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        wrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        wrapper.onActivityStateChanged(AndroidActivityWrapper.ActivityState.STARTED);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        wrapper.onActivityStateChanged(AndroidActivityWrapper.ActivityState.RESTARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        wrapper.onActivityStateChanged(AndroidActivityWrapper.ActivityState.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        wrapper.onActivityStateChanged(AndroidActivityWrapper.ActivityState.PAUSED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        wrapper.onActivityStateChanged(AndroidActivityWrapper.ActivityState.STOPPED);
    }

    @Override
    protected void onDestroy() {
        wrapper.onActivityStateChanged(AndroidActivityWrapper.ActivityState.DESTROYED);
        if (wrapper.getActivity() == this) {
            wrapper.setActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        wrapper.onConfigurationChanged(newConfig);
    }
}
