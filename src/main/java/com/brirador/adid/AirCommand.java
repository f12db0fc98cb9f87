/*
 * Dispatches string commands from ActionScript to the one PlusOneBuilder each instance holds.
 * params[0] names the command and later params carry its arguments. Setters return the command
 * name as confirmation, getters return the value as a Number, and an unknown command returns null.
 * The calling context goes into the static FRECONTEXT so AdvExtensionContext can send +1 result
 * events.
 */
package com.brirador.adid;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AirCommand implements FREFunction {
	
	PlusOneBuilder plusOneBuilder;
	public static FREContext FRECONTEXT;

	public FREObject call(FREContext context, FREObject[] params) {

		context.getActivity().getApplicationContext();
		FRECONTEXT = context;

		String command = Conversions.AS3toJavaString(params[0]);
		FREObject result = null;
		
		// Any earlier button is taken down first, so repeated builds leave only the newest. Every
		// other command except remove calls the builder, so this must run first.
		if (command.equals("buildPlusOneButton")) {
			RemoveItem.remove(plusOneBuilder);
			plusOneBuilder = new PlusOneBuilder(context);
			result = Conversions.JavatoAS3String(command);
		}
		
		if (command.equals("initialize")) {
			String URL = Conversions.AS3toJavaString(params[1]);
			// params[1] is the URL and params[2] the request code; passing
			// PlusOneBuilder.PLUS_ONE_REQUEST lets AdvExtensionContext report the result.
			int activityRequestCode = Conversions.AS3toJavaInteger(params[2]);
			plusOneBuilder.initialize(URL, activityRequestCode);
			result = Conversions.JavatoAS3String(command);
		}
		
		if (command.equals("setCoordinates")) {
			// Coordinates arrive as AS3 Numbers and are narrowed to float; the builder then
			// truncates them to whole pixels, so 12.7 becomes 12.
			float x = (float) Conversions.AS3toJavaDouble(params[1]);
			float y = (float) Conversions.AS3toJavaDouble(params[2]);
			plusOneBuilder.setCoordinates(x, y);
			result = Conversions.JavatoAS3String(command);
		}
		if (command.equals("getX")) {
			float x = plusOneBuilder.getX();
			result = Conversions.JavatoAS3Double((double) x);
		}
		if (command.equals("getY")) {
			float y = plusOneBuilder.getY();
			result = Conversions.JavatoAS3Double((double) y);
		}
		if (command.equals("getWidth")) {
			float width = plusOneBuilder.getWidth();
			result = Conversions.JavatoAS3Double((double) width);
		}
		if (command.equals("getHeight")) {
			float height = plusOneBuilder.getHeight();
			result = Conversions.JavatoAS3Double((double) height);
		}
		if (command.equals("setAnnotation_Inline")) {
			plusOneBuilder.setAnnotation_Inline();
			result = Conversions.JavatoAS3String(command);
		}
		if (command.equals("setAnnotation_Bubble")) {
			plusOneBuilder.setAnnotation_Bubble();
			result = Conversions.JavatoAS3String(command);
		}
		if (command.equals("setAnnotation_None")) {
			plusOneBuilder.setAnnotation_None();
			result = Conversions.JavatoAS3String(command);
		}
		if (command.equals("setSize_Small")) {
			plusOneBuilder.setSize_Small();
			result = Conversions.JavatoAS3String(command);
		}
		if (command.equals("setSize_Medium")) {
			plusOneBuilder.setSize_Medium();
			result = Conversions.JavatoAS3String(command);
		}
		if (command.equals("setSize_Standard")) {
			plusOneBuilder.setSize_Standard();
			result = Conversions.JavatoAS3String(command);
		}
		if (command.equals("setSize_Tall")) {
			plusOneBuilder.setSize_Tall();
			result = Conversions.JavatoAS3String(command);
		}

		// Empties the button's layout but keeps the builder, so getters still work afterwards.
		if (command.equals("remove")) {
			RemoveItem.remove(plusOneBuilder);
			result = Conversions.JavatoAS3String(command);
		}

		return result;
	}
}
