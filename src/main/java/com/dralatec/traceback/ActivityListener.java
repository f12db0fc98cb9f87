/*
 * Tracks the activity in front and turns lifecycle callbacks into bus events. start saves the
 * given activity and registers this singleton with its Application. After that, onActivityStarted
 * and onActivityResumed replace the weak reference to the front activity, and onActivityDestroyed
 * clears it only when it holds that same activity. watch appends descriptions to a copy-on-write
 * list. postForWatched scans that list on every start and destroy, and posts a copy of each
 * description that has a value equal to the activity's class name.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's activity listener, started by DralatecTraceback.initialize. It keeps the activity in
 * front and posts EVENT_ACTIVITY_STARTED (the activity as first argument) on each start. For each
 * ad activity it was asked to watch, it posts EVENT_INTERSTITIAL_DISPLAYED when that activity
 * starts and EVENT_INTERSTITIAL_CLOSED when it is destroyed, with the watch's description as data.
 */
final class ActivityListener implements Application.ActivityLifecycleCallbacks {

    /**
     * One shared instance for DralatecTraceback and IntegrationUtils, so a description watched
     * before start is already in the list when callbacks begin.
     */
    static final ActivityListener INSTANCE = new ActivityListener();

    /**
     * Copy-on-write so watch can add while postForWatched iterates, without a
     * ConcurrentModificationException.
     */
    private final List<JSONObject> watched = new CopyOnWriteArrayList<JSONObject>();
    /**
     * Weak so a finished activity is not kept alive; get returns null once it is collected or
     * cleared.
     */
    private WeakReference<Activity> current = new WeakReference<Activity>(null);

    void start(Activity activity) {
        current = new WeakReference<Activity>(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    Activity getCurrentActivity() {
        return current.get();
    }

    /** info describes an ad activity: one of its values is that activity's class name. */
    void watch(JSONObject info) {
        watched.add(info);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        current = new WeakReference<Activity>(activity);
        // The activity goes as args[0] with empty data, and this is posted before the
        // watched-activity events.
        LocalEventManager.post(LocalEventConsts.EVENT_ACTIVITY_STARTED, new JSONObject(), activity);
        postForWatched(activity, LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Keeps current right when an activity comes back from a pause that had no stop, since no
        // start callback follows.
        current = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Identity check: when another activity has already become current, a late destroy of the
        // old one must not clear it.
        if (current.get() == activity) {
            current = new WeakReference<Activity>(null);
        }
        postForWatched(activity, LocalEventConsts.EVENT_INTERSTITIAL_CLOSED);
    }

    private void postForWatched(Activity activity, String event) {
        String name = activity.getClass().getName();
        for (JSONObject info : watched) {
            for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                // opt returns the raw value, and a String equals matches only String values with
                // the same text as the class name.
                if (name.equals(info.opt(keys.next()))) {
                    // Each post gets a copy, so a listener that edits the data cannot change the
                    // stored description; break keeps a description whose values match twice from
                    // posting twice.
                    LocalEventManager.post(event, IntegrationUtils.copyJSONObject(info));
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
