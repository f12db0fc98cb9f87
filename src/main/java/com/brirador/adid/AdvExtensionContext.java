/*
 * Maps the extension's ActionScript function names to their FREFunction handlers and listens for
 * activity results from the AIR host activity. When the +1 button's activity returns with
 * PLUS_ONE_REQUEST, it reports success or cancel to ActionScript as a GPLUS_BTN_EVENT status
 * event. It registers as a listener on construction and unregisters in dispose.
 */
package com.brirador.adid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class AdvExtensionContext extends FREContext implements ActivityResultCallback, StateChangeCallback {
	
	private AndroidActivityWrapper aaw;
	
	public AdvExtensionContext() {
		
		aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
		aaw.addActivityResultListener(this);
		
	}
	
	@Override
	public Map<String, FREFunction> getFunctions() {
		// A new map is built on each call; the keys are the names ActionScript uses to call each
		// handler.
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

		functions.put( "getAdvId", new GetAdvId() );
		functions.put( "command", new AirCommand() );
		functions.put( "isSupported", new Supported() );
		functions.put( "isGoogleSupported", new IsGoogleSupported() );
		
		return functions;
	}
	
	// Handle the result from the Google +1 button activity
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The event goes out through the context AirCommand stored, so a command must have run
		// before the +1 activity returns.
		if (requestCode == PlusOneBuilder.PLUS_ONE_REQUEST) {
			// Result codes other than OK and CANCELED send no event.
			switch (resultCode) {
			case Activity.RESULT_OK:
				AirCommand.FRECONTEXT.dispatchStatusEventAsync("GPLUS_BTN_EVENT", "success");
				break;
			case Activity.RESULT_CANCELED:
				AirCommand.FRECONTEXT.dispatchStatusEventAsync("GPLUS_BTN_EVENT", "cancel");
				break;
			};
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {}

	@Override
	public void onActivityStateChanged(AndroidActivityWrapper.ActivityState state) {}

	@Override
	public void dispose() {
		if ( aaw != null ) {
			aaw.removeActivityResultListener(this);
			aaw.removeActivityStateChangeListner(this);
			aaw = null;
		}
	}

}
