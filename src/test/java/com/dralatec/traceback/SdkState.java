/*
 * Puts the SDK's static state back to a fresh launch by reflection. reset reaches private fields
 * by name through get and set: it clears the SDK instance's context and tags, the event listener
 * map, the activity watcher and the integrations' flags, then drops the ad SDK's shared instance
 * and delegate. Tests call reset first in their setup, before anything initializes the SDK.
 */
package com.dralatec.traceback;

import com.chartboost.sdk.Chartboost;
import com.dralatec.traceback.integrations.chartboost.ChartboostIntegration;
import com.dralatec.traceback.integrations.supersonic.SupersonicIntegration;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * The SDK, its integrations and the ad SDK keep their state in statics, for the app's whole run;
 * each test starts them afresh, as a new launch would.
 */
public class SdkState {

    public static void reset() throws Exception {
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        set(DralatecTraceback.class, sdk, "context", null);
        ((Collection<?>) get(DralatecTraceback.class, sdk, "tags")).clear();
        // A plain public static, so it is written directly; debug lines stay off until a test
        // turns them on.
        LogUtils.logDebug = false;
        ((Map<?, ?>) get(LocalEventManager.class, null, "LISTENERS")).clear();
        ((Collection<?>) get(ActivityListener.class, ActivityListener.INSTANCE, "watched")).clear();
        set(ActivityListener.class, ActivityListener.INSTANCE, "current", new WeakReference<Object>(null));
        set(ChartboostIntegration.class, null, "instance", null);
        set(ChartboostIntegration.class, null, "retryDelayMs", 200);
        set(SupersonicIntegration.class, null, "initialized", false);
        set(Chartboost.class, null, "sharedChartboost", null);
        Chartboost.setDelegate(null);
    }

    private static Object get(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on type itself, not inherited ones; a null
        // owner reaches a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
