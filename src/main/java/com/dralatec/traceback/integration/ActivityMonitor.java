/*
 * Tracks the application's activities and whether the app is in the foreground, and turns
 * lifecycle changes into intents sent through IntentDispatcher. getInstance lazily builds one
 * shared monitor: on API 14 and later a LifecycleMonitor that registers itself for activity
 * lifecycle callbacks, otherwise a ProcessMonitor that checks running processes each time
 * foreground state is asked for. LifecycleMonitor keeps a set of started activities, treats a
 * non-empty set as foreground, and sends an app-to-foreground intent when the set reaches one and
 * an app-to-background intent when it empties. Neither intent is sent when the stop came from a
 * configuration change. Call unregister to stop receiving callbacks.
 */
package com.dralatec.traceback.integration;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActivityMonitor {
    private static long cipherKey = 5319859599424747320L;
    /**
     * Written only in onActivityStopped from the stopped activity and read in onActivityStarted.
     * This keeps the stop and restart of a configuration change, such as a rotation, from sending
     * background and foreground intents.
     */
    boolean changingConfigurations = false;
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static ActivityMonitor instance;

    public abstract boolean isInForeground();

    /**
     * Gets the most recently tracked activity.
     *
     * @return {@link Activity} The tracked activity, or null if none is available
     */
    public abstract Activity getCurrentActivity();

    public abstract String getCurrentActivityName();


    /**
     * Once the instance exists, later calls return it and ignore their arguments, so only the
     * first caller's application and activity are used. Below API 14 there are no activity
     * lifecycle callbacks, so the process-polling monitor is used and a debug line is logged.
     */
    public static ActivityMonitor getInstance(Application application, Activity activity) {
        if(instance == null) {
            if(Build.VERSION.SDK_INT >= 14) {
                instance = new LifecycleMonitor(application, activity);
            } else {
                instance = new ProcessMonitor();
                String tag = decodeString("", "", "", '\ufe0d', -1914344055).intern();
                String message = decodeString("", "", "", '\0', 0).intern();
                LogUtils.LogDebug(tag, message);
            }
        }

        return instance;
    }

    // Decodes an obfuscated literal using a rolling key derived from the seed and key text
    private static String decodeString(String seed, String keyText, String input, char keyMask, int offset) {
        char[] data = input.toCharArray();
        char[] keyChars = keyText.toCharArray();
        char[] seedChars = seed.toCharArray();
        char[] key = keyChars.clone();
        char[] state = seedChars.clone();
        // The copies leave the caller's arrays untouched. The key text needs at least four chars,
        // because key[(pos + 3) % 4] is read, and the seed needs at least three, because state[2]
        // is written.
        key[0] ^= keyMask;
        state[2] += (char) offset;

        int length = data.length;
        char[] result = new char[length];
        int pos = 0;
        while (pos < length) {
            KeyStream.advance(key, state, pos);
            // The XOR with the long is narrowed back to char, so only the low 16 bits of cipherKey
            // affect the output.
            result[pos] = (char) (int) (data[pos] ^ key[(pos + 3) % 4] ^ cipherKey);
            pos++;
        }
        return new String(result);
    }

    public abstract void unregister();

    @TargetApi(14)
    static final class LifecycleMonitor extends ActivityMonitor implements Application.ActivityLifecycleCallbacks {
        /**
         * Weak references keep the monitor from holding the Application or an Activity in memory,
         * so get() may return null after collection.
         */
        private WeakReference<Application> applicationRef;

        private WeakReference<Activity> activityRef;

        /**
         * Keyed by activity.toString(), so starting the same activity object twice counts it once.
         * isInForeground reads its size.
         */
        private HashSet startedActivities = new HashSet();
        private String currentActivityName = "";

        /**
         * The activity passed in is counted as started, so isInForeground is true at once when the
         * monitor is created from a running activity.
         */
        public LifecycleMonitor(Application application, Activity activity) {
            application.registerActivityLifecycleCallbacks(this);

            applicationRef = new WeakReference<Application>(application);

            if (activity != null) {
                trackActivity(activity);
                startedActivities.add(activity.toString());
            }
        }

        // Start ActivityMonitor implementation
        @Override
        public final Activity getCurrentActivity() {
            return (activityRef != null) ? activityRef.get() : null;
        }

        @Override
        public final String getCurrentActivityName() {
            return currentActivityName;
        }

        /**
         * The name is only replaced when the reference still resolves, so it otherwise keeps the
         * class name of the last activity that did.
         */
        private void trackActivity(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
            Activity curActivity = null;
            if (activityRef != null) {
                curActivity = activityRef.get();
            }

            if (curActivity != null) {
                currentActivityName = curActivity.getClass().getName();
            }
        }

        @Override
        public final boolean isInForeground() {
            // Foreground means at least one activity has been started and not yet stopped. It does
            // not look at resumed or paused state.
            return startedActivities.size() > 0;
        }

        @Override
        public final void unregister() {
            // If the Application has already been collected, nothing is unregistered.
            if(applicationRef != null) {
                Application application = applicationRef.get();
                if (application != null) {
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }
        }
        // End ActivityMonitor implementation

        // Start ActivityLifecycleCallbacks implementation
        private static void broadcastActivityEvent(Activity activity, String event, Bundle bundle) {
            String tag = decodeLiteral("").intern();
            String prefix = decodeLiteral("").intern();
            LogUtils.LogDebug(tag, prefix + event
                    + (decodeLiteral("").intern() + activity));

            // The intent's action is the event name. Its user-info extra is a JSON object holding
            // the activity's class name, and the object-UUID extra is the id that
            // DeviceInfo.storeObject gives the activity.
            try {
                Intent intent = new Intent(event)
                        .putExtra(LocalEventConsts.EVENT_KEY_USER_INFO,
                                new JSONObject()
                                        .put(LocalEventConsts.EVENT_KEY_ACTIVITY,
                                                activity.getClass().getName())
                                        .toString())
                        .putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID +"",
                                DeviceInfo.storeObject(activity, event));
                // Putting the same extra key again replaces the value, so when a bundle is present
                // the intent carries the bundle's stored id instead of the activity's.
                if(bundle != null) {
                    intent.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID +"",
                            DeviceInfo.storeObject(bundle, event));
                }
                IntentDispatcher.getInstance(activity.getApplicationContext()).dispatchIntent(intent);
            } catch (JSONException e) {
                String errorTag = decodeLiteral("").intern();
                String errorPrefix = decodeLiteral("").intern();
                LogUtils.LogError(errorTag, errorPrefix + e.getLocalizedMessage());
            }
        }

        // Decodes an obfuscated literal two chars at a time; the first decoded char holds the length
        private static String decodeLiteral(String input) {
            // Works on pairs of chars, so the input length must be even. After deciphering,
            // result[0] gives the text length and the text starts at index 1. For example, a
            // deciphered array of [3, 'a', 'b', 'c'] gives "abc".
            char[] data = input.toCharArray();
            char[] result = new char[data.length];
            char[] tempBlock = new char[2];

            int currentPos = 0;

            while (true) {
                switch (currentPos < data.length ? 0 : 1) {
                    case 0: {
                        // The opSeed and lastOp counter updates have no effect on the decoded
                        // text.
                        int next = opSeed + 101;
                        lastOp = next % 128;

                        tempBlock[0] = data[currentPos];
                        tempBlock[1] = data[currentPos + 1];

                        TeaDecoder.decipher(tempBlock, keyA, keyD, keyB, keyC);

                        result[currentPos] = tempBlock[0];
                        result[currentPos + 1] = tempBlock[1];
                        currentPos += 2;
                        continue;
                    }
                    default: {
                        int length = result[0];
                        return new String(result, 1, length);
                    }
                }
            }
        }

        /**
         * Passed to TeaDecoder.decipher in the order keyA, keyD, keyB, keyC.
         */
        private static char keyC = '\ub0ef', keyD = '\ub8b6', keyB = '\u156c', keyA = '\u5b4b';
        /**
         * Static counters kept in 0..127 by the % 128 after each update. They are shared by every
         * LifecycleMonitor.
         */
        private static int opSeed = 1, lastOp = 0;

        @Override
        public final void onActivityResumed(Activity activity) {
            // Each resume replaces the tracked activity, so getCurrentActivity follows the most
            // recently resumed one.
            trackActivity(activity);

            broadcastActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_RESUMED, null);
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            broadcastActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_PAUSED, null);
        }

        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) {
            // Grab reference to the first created activity and wake any threads waiting for it
            synchronized (ActivityMonitor.class) {
                if(activityRef == null) {
                    trackActivity(activity);
                    ActivityMonitor.class.notifyAll();
                }
            }
            // The bundle is passed through so that its stored id replaces the activity's in the
            // intent.
            broadcastActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_CREATED, bundle);
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            // An activity is tracked here only if none has been tracked yet. Whichever branch the
            // parity of opSeed + 53 selects, the call is the same.
            int selector = (activityRef != null) ? 0 : 1;

            switch (selector) {
                case 0:
                    break;
                default:
                    int next = opSeed + 53;
                    lastOp = next % 128;
                    switch ((next % 2 == 0) ? 1 : 0) {
                        case 0: {
                            trackActivity(activity);
                            break;
                        }
                        default: {
                            trackActivity(activity);
                            break;
                        }
                    }
            }

            startedActivities.add(activity.toString());
            broadcastActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_STARTED, null);

            // An activity whose local class name matches this fixed name is still counted in
            // startedActivities, but it never triggers the foreground intent or its log lines.
            boolean isSkippedActivity = activity.getLocalClassName().equals(decodeLiteral("").intern());
            if (!isSkippedActivity) {
                int seed = opSeed + 115;
                lastOp = seed % 128;
                // A size of 1 means this activity took the set from empty to one, as at app
                // launch. If the previous stop was a configuration change, it falls through to the
                // plain debug log and no foreground intent is sent.
                if (startedActivities.size() == 1) {
                    int seed2 = lastOp + 97;
                    opSeed = seed2 % 128;
                    if (!changingConfigurations) {
                        IntentDispatcher.getInstance(activity.getApplicationContext())
                                .dispatchIntent(new Intent(LocalEventConsts.EVENT_APP_TO_FOREGROUND));

                        String tag = decodeLiteral("").intern();
                        String message = decodeLiteral("").intern();
                        LogUtils.LogDebug(tag, message);
                        return;
                    }
                }
                LogUtils.LogDebug(decodeLiteral("").intern(), decodeLiteral("").intern());
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            broadcastActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_STOPPED, null);

            // Recorded before the set is updated, so both the check below and the next
            // onActivityStarted see whether this stop is part of a configuration change.
            changingConfigurations = activity.isChangingConfigurations();

            // A stop for an activity that was never counted as started only updates
            // changingConfigurations.
            if (startedActivities.contains(activity.toString())) {
                int seed = lastOp + 61;
                opSeed = seed % 128;
                startedActivities.remove(activity.toString());
                boolean isSkippedActivity = activity.getLocalClassName().equals(decodeLiteral("").intern());
                if (!isSkippedActivity) {
                    // The last started activity has stopped for a reason other than a
                    // configuration change. The app is reported as in the background both by
                    // intent and through AppContext.notifyBackground.
                    if (startedActivities.size() == 0 && !changingConfigurations) {
                        IntentDispatcher.getInstance(activity.getApplicationContext())
                                .dispatchIntent(new Intent(LocalEventConsts.EVENT_APP_TO_BACKGROUND));
                        AppContext.getInstance().notifyBackground();

                        String tag = decodeLiteral("").intern();
                        String message = decodeLiteral("").intern();
                        LogUtils.LogDebug(tag, message);
                        return;
                    }
                    LogUtils.LogDebug(decodeLiteral("").intern(), decodeLiteral("").intern());
                }
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            broadcastActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE,
                    bundle);
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            broadcastActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_DESTROYED, null);
        }
        // End ActivityLifecycleCallbacks implementation
    }


    /**
     * Has no lifecycle callbacks, so it tracks no activity: the name is always empty, the activity
     * is always null, and foreground state is worked out from the running processes on each call.
     */
    static final class ProcessMonitor extends ActivityMonitor {
        private static int[] xteaKey = {};
        private static int opCounter = 0, opIndex = 1;

        private ProcessMonitor() {
        }

        // Start ActivityMonitor implementation
        @Override
        public final Activity getCurrentActivity() {
            return null;
        }

        @Override
        public final String getCurrentActivityName() {
            return "";
        }

        @Override
        public final boolean isInForeground() {
            Context context = AppContext.getInstance().getContext();

            int[] rawValues = {-234934338, 81282795, 614711178, 1908519867};
            char[] tempBuffer = new char[4];
            char[] outputChars = new char[8];
            int[] keyCopy = xteaKey.clone();

            // With iter taking the values 0 and 2, the loop runs twice. Each pass splits two ints
            // into four chars, runs BlockCipher.encrypt on them with a copy of xteaKey, and writes
            // them to outputChars, filling all 8 chars.
            int iter = 0;
            int step = 2;

            while (true) {
                boolean loopCondition = iter >= 4;
                int condInt = loopCondition ? 1 : 0;

                switch (condInt) {
                    case 1: {
                        // outputChars now holds the decoded system service name
                        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                                new String(outputChars, 0, 8).intern()
                        );
                        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();

                        // A null process list is treated as not in the foreground.
                        if (processInfos == null) {
                            int carrier = opIndex + 85;
                            opCounter = carrier % 128;
                            return false;
                        }

                        String packageName = AppContext.getInstance().getContext().getPackageName();
                        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processInfos.iterator();
                        while (iterator.hasNext()) {
                            ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
                            // Returns true only for a process with IMPORTANCE_FOREGROUND whose
                            // processName equals the package name exactly. A foreground process
                            // with any other name does not count, and an exhausted list returns
                            // false.
                            if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                continue;
                            }
                            int carrier = opCounter + 91;
                            opIndex = carrier % 128;
                            if (!appProcess.processName.equals(packageName)) {
                                continue;
                            }
                            carrier = opCounter + 3;
                            opIndex = carrier % 128;
                            return true;
                        }
                        return false;
                    }
                    default: {
                        tempBuffer[0] = (char) (rawValues[iter] >>> 16);
                        tempBuffer[1] = (char) rawValues[iter];
                        tempBuffer[2] = (char) (rawValues[iter + 1] >>> 16);
                        tempBuffer[3] = (char) rawValues[iter + 1];

                        BlockCipher.encrypt(tempBuffer, keyCopy);

                        outputChars[iter << 1] = tempBuffer[0];
                        outputChars[1 + (iter << 1)] = tempBuffer[1];
                        outputChars[2 + (iter << 1)] = tempBuffer[2];
                        outputChars[3 + (iter << 1)] = tempBuffer[3];

                        iter += step;
                        continue;
                    }
                }
            }
        }

        /**
         * Registers nothing, so there is nothing to remove.
         */
        @Override
        public final void unregister() {
        }
        // End ActivityMonitor implementation
    }
}
