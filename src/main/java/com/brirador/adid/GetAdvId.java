/*
 * Starts an advertising-ID lookup from ActionScript and returns null at once; the ID arrives later
 * as a status event. Before starting the AdverId thread, it stores the application context and the
 * calling FRE context in volatile statics that the thread reads.
 */
package com.brirador.adid;

import android.content.Context;
import android.widget.FrameLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusOneButton;

public class GetAdvId implements FREFunction {

	public static volatile Context CONTEXT;
	public static volatile FREContext FRECONTEXT;
	PlusClient mPlusClient;
	FrameLayout frameLayout;
	PlusOneButton plusOneButton;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		CONTEXT = context.getActivity().getApplicationContext();
		FRECONTEXT = context;
		AdverId thrd = new AdverId();
		thrd.start();
		return null;
	}

	public static FREObject JavatoAS3String(String input) {
		FREObject result = null;

		try {
			result = FREObject.newObject(input);
		} catch (FREWrongThreadException e) {
		}

		return result;
	}

}
