/*
 * Holds the extension's shared static state and turns results into status events for ActionScript,
 * with the event name as code and a JSON string as level. init must run before any send method,
 * since every sender uses FRECONTEXT.
 */
package com.brirador.vk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKResponse;

public class AirLinker {

	public static FREContext FRECONTEXT;
	public static Activity ACTIVITY;
	public static Context CONTEXT;
	/**
	 * Set by VKExtensionContext after a successful login.
	 */
	public static VKAccessToken TOKEN;

	public static void init(FREContext ctx) {
		FRECONTEXT = ctx;
		ACTIVITY = ctx.getActivity();
		CONTEXT=ctx.getActivity().getApplicationContext();
	}
	
	public static void sendBatchResponse(VKResponse[] vkResponses) {
		// One event per response, named by its request's method, so batch results arrive like
		// separate api results.
		for (int i=0; i<vkResponses.length;i++) {
			FRECONTEXT.dispatchStatusEventAsync(vkResponses[i].request.methodName, vkResponses[i].json.toString());
		}
	}
		
	public static void sendMessage(String name, String message) {
		Log.e("AirLinker.sendMessage", "name = "+name+ " message = "+message);
		FRECONTEXT.dispatchStatusEventAsync(name, message);
	}
	
	public static void sendResponse(String name, VKResponse vkResponse) {
		FRECONTEXT.dispatchStatusEventAsync(name, vkResponse.json.toString());		
	}
	
}
