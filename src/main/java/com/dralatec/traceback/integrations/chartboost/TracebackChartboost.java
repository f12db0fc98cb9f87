/*
 * Exposes static entry points over ChartboostIntegration: both initialize overloads hand the
 * context straight to ChartboostIntegration.initialize, and setTracebackDelegate returns whatever
 * the parent class returns for the same flag.
 */
package com.dralatec.traceback.integrations.chartboost;

import android.content.Context;

import org.json.JSONObject;

public class TracebackChartboost extends ChartboostIntegration {



	public static final String INTEGRATION_VERSION="1.4.1";




    static {
      byte act[] = new byte[8];
      act[0] = (byte)53;
      act[1] = (byte)43;
      act[2] = (byte)-89;
      act[3] = (byte)-85;
      act[4] = (byte)3;
      act[5] = (byte)-6;
      act[6] = (byte)6;
      act[7] = (byte)-3;
      byte[] crt=act;

    }


    /**
     * Passes null in place of the JSON parameters, so callers without options reach the same path
     * as the two-argument overload.
     */
    public static void initialize(Context context) {
        ChartboostIntegration.initialize(context, null);
    }

    public static void initialize(Context context, JSONObject objParams) {
        ChartboostIntegration.initialize(context, objParams);
    }

    @Override
    public boolean setTracebackDelegate(boolean usePredefinedDelegate){
        return super.setTracebackDelegate(usePredefinedDelegate);
    }
}
