/*
 * Runs the string-named commands that ActionScript sends through the "command" function, such as
 * VK initialization, login, logout, API calls, batches, sharing and purchase consumption. The
 * first call with no stored context fills AirLinker's static fields and starts token tracking, and
 * every later branch relies on those fields. args[0] picks the command and the later slots hold
 * its arguments in order. Results never come back as return values: they arrive later as status
 * events through AirLinker, sent from SDK callbacks, the login activity result or a worker thread.
 */
package com.brirador.vk;

import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.brirador.vk.dialogs.DialogActivity;
import com.brirador.vk.dialogs.VKBilling;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;
import com.vk.sdk.payments.VKPaymentsCallback;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class AirCommand implements FREFunction{

	/**
	 * Only logs token changes. Tracking starts once, after the first successful AirLinker.init.
	 */
	VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
		@Override
		public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
			Log.e("Linker token changed", "oldToken ="+oldToken+" newToken = "+newToken);
		}
	};

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// init sets CONTEXT last, so if init throws, CONTEXT stays null and the next call tries
		// again; startTracking is skipped when init fails.
		if (AirLinker.CONTEXT==null) {
			try {
				AirLinker.init(context);
				vkAccessTokenTracker.startTracking();
			} catch (Exception e) {
				Log.e("Linker error = ", e.getMessage());
				e.printStackTrace();
			}
		}
		String command = Conversions.AS3toJavaString(args[0]);
		if (command.equals("initialize")) {
			// The app id arrives as a string, so a non-numeric value throws NumberFormatException
			// out of call.
			int app_id=Integer.parseInt(Conversions.AS3toJavaString(args[1]));
			VKSdk.customInitialize(AirLinker.CONTEXT, app_id, "").withPayments();
			String[] fingerprints=VKUtil.getCertificateFingerprint(AirLinker.ACTIVITY, AirLinker.ACTIVITY.getPackageName());
			Log.e("FINGERPRINTS: ", Arrays.toString(fingerprints));
			Log.e("PACKAGE NAME: ", AirLinker.ACTIVITY.getPackageName());
			Log.e("CLASS NAME: ", AirLinker.ACTIVITY.getLocalClassName());
			// Arrays.toString joins the array, so fingerprints x and y give {"response":"[x, y]"}.
			AirLinker.sendMessage("fingerprints", "{\"response\":\""+Arrays.toString(fingerprints)+"\"}");
			  // Initialization also reports the store-origin state, under the same event name as
			  // the getUserCameFromVKStore command.
			  VKSdk.requestUserState(AirLinker.CONTEXT, new VKPaymentsCallback() {
				  @Override
				  public void onUserState(boolean came_from_store) {
					  AirLinker.sendMessage("getUserCameFromVKStore", "{\"response\":\""+(came_from_store?"true":"false")+"\"}");
				  }
			  });

		} else if (command.equals("authorize")) {
			 String[] scope = Conversions.AS3toJavaArray_type_String(args[1]);
			// revoke and forceOAuth flags are read but not used
			Conversions.AS3toJavaBoolean(args[2]);
			Conversions.AS3toJavaBoolean(args[3]);
			// Nothing is sent here; the login result reaches VKExtensionContext.onActivityResult,
			// which sends the "authorize" event.
			VKSdk.login(AirLinker.ACTIVITY, scope);
		} else if (command.equals("logout")) {
			VKSdk.logout();
			// Success is reported right after logout returns, without any callback.
			AirLinker.sendMessage("logout", "{\"response\":\"success\"}");
		} else if (command.equals("api")) {
			String method = Conversions.AS3toJavaString(args[1]);
			ArrayList<String> params = Conversions.AS3toJavaArrayList_type_String(args[2]);
			// The response event is named after the method, so several calls to one method share
			// one event name.
			VKRequestHandler.api(method, params);
		} else if (command.equals("batchCalls")) {
			String requests= Conversions.AS3toJavaString(args[1]);
			VKRequestHandler.batch(requests);
		} else if (command.equals("share")) {
			Intent intent = new Intent(AirLinker.ACTIVITY.getApplicationContext(), DialogActivity.class);
			// The argument is prefixed, so "123_456" becomes "photo123_456".
			intent.putExtra("photo","photo"+ Conversions.AS3toJavaString(args[1]));
			intent.putExtra("text", Conversions.AS3toJavaString(args[2]));
			// The link extras are added only when ActionScript passed a non-null object in those
			// slots.
			if (args[3]!=null) {
				intent.putExtra("link_name", Conversions.AS3toJavaString(args[3]));
			}
			if (args[4]!=null) {
				intent.putExtra("link", Conversions.AS3toJavaString(args[4]));
			}
			AirLinker.ACTIVITY.startActivityForResult(intent, 1);
		} else	if (command.equals("consumePurchaseToVk")) {
			// All arguments are read here, on the calling thread, and captured as finals before
			// the worker thread starts.
			final String receiptData= Conversions.AS3toJavaString(args[1]);
			 final int quantity= Conversions.AS3toJavaInteger(args[2]);
			final double amount= Conversions.AS3toJavaDouble(args[3]);
			final String currency= Conversions.AS3toJavaString(args[4]);

			// The worker thread runs the consume call; any exception leaves the result "fail", and
			// one event is sent in either case.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String success="fail";
					try {
						success = VKBilling.consumePurchaseToVk(receiptData, quantity, amount, currency)?"success":"fail";
					} catch (Exception e) {
						Log.e("Linker consume purchase error", e.getMessage());
						e.printStackTrace();
					}
					AirLinker.sendMessage("consumePurchaseToVk", "{\"response\":\""+success+"\"}");
				  }
				});
			thread.start();
		} else if (command.equals("getUserCameFromVKStore")) {
			  VKSdk.requestUserState(AirLinker.CONTEXT, new VKPaymentsCallback() {
				  @Override
				  public void onUserState(boolean came_from_store) {
					  AirLinker.sendMessage("getUserCameFromVKStore", "{\"response\":\""+(came_from_store?"true":"false")+"\"}");
				  }
			  });
		}
		// Always null; callers wait for the status event named after the command.
		return null;
	}
}
