package com.dralatec.traceback;

import java.lang.reflect.Field;
import java.util.Set;

/** The SDK is one instance for the app; each test starts it afresh, as a new launch would. */
public class SdkState {

    public static void reset() throws Exception {
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        Field context = DralatecTraceback.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(sdk, null);
        Field tags = DralatecTraceback.class.getDeclaredField("tags");
        tags.setAccessible(true);
        ((Set<?>) tags.get(sdk)).clear();
        LogUtils.logDebug = false;
    }
}
