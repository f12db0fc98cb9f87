/*
 * Fetches the device's advertising ID on a background thread, because the lookup blocks, and sends
 * it to ActionScript as an AdvertisingId status event; failures are only logged.
 */
package com.brirador.adid;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdverId extends Thread {
	
	private String _id = "";

	public String getAdvId() {
		return _id;
	}

	public void run() {

		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GetAdvId.CONTEXT);
			_id = adInfo.getId();
			adInfo.isLimitAdTrackingEnabled();

			GetAdvId.FRECONTEXT.dispatchStatusEventAsync("AdvertisingId", _id);

		} catch (Exception e) {
			Log.e("DEBUG",String.valueOf(e.getLocalizedMessage()));
		}

	}
}
