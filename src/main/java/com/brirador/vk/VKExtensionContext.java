/*
 * Connects the AIR runtime to the extension: it exposes three ActionScript functions and listens
 * to the host activity through the AIR activity wrapper. It passes every activity result to the VK
 * SDK, so a finished login turns into an "authorize" status event and a stored token.
 */
package com.brirador.vk;

import android.content.Intent;
import android.content.res.Configuration;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.HashMap;
import java.util.Map;

public class VKExtensionContext extends FREContext implements ActivityResultCallback, StateChangeCallback {


	private AndroidActivityWrapper aaw;

	/**
	 * The listeners added here stay in place until dispose removes them.
	 */
	public VKExtensionContext() {
		aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
		aaw.addActivityResultListener(this);
		aaw.addActivityStateChangeListner(this);
	}

	@Override
	public void dispose() {
		// Setting aaw to null makes a second dispose a no-op.
		if (aaw != null) {
			aaw.removeActivityResultListener(this);
			aaw.removeActivityStateChangeListner(this);
			aaw = null;
		}
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		// These keys are the names ActionScript calls, and each request for the map builds new
		// function objects.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put("command", new AirCommand());
		functionMap.put("isSupported", new Supported());
		functionMap.put("isLoggedIn", new LoggedIn());
		return functionMap;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the SDK whatever its requestCode, including the share dialog's code
		// 1.
		VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
			@Override
			  public void onResult(VKAccessToken res) {
				  AirLinker.TOKEN=res;
				  AirLinker.sendMessage("authorize", "{\"response\":\"success\"}");
			  }
			  @Override
			  public void onError(VKError error) {
				  AirLinker.sendMessage("authorize", "{\"error\":\""+error.toString()+"\"}");					
			  }
			});
	}

	@Override
	public void onActivityStateChanged(AndroidActivityWrapper.ActivityState state) {
		// Ignores every state change.
		switch (state) {
			default:
				return;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

}
