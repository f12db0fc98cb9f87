/*
 * Starts the SDK once per process and keeps a persisted set of tags. initialize takes the
 * application context, merges the tags saved by earlier launches into those held in memory, writes
 * the union back and then starts the activity listener; a later call only logs. addTags and
 * removeTags save and log only when the set really changed. saveTags does nothing until a context
 * exists, so tags changed before initialize reach the preferences at initialize's saveTags. Every
 * public method locks the instance.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The SDK, one instance for the app. It starts once, for the app's id and key, with its activity
 * listener, and keeps the app's tags: a set, saved in the app's preferences once the SDK has a context, so that tags last across
 * launches, those given before initialize included.
 */
public class DralatecTraceback {

    private static final String TAG = "DralatecTraceback";
    private static final String PREFERENCES = "com.dralatec.traceback";
    private static final String KEY_TAGS = "tags";

    private static final DralatecTraceback INSTANCE = new DralatecTraceback();

    private final Set<String> tags = new LinkedHashSet<String>();
    private Context context;
    private String appId;
    private String appKey;

    public static DralatecTraceback getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Activity activity, String appId, String appKey) {
        // context doubles as the started flag; a later call keeps the first appId and appKey.
        if (context != null) {
            LogUtils.LogDebug(TAG, "already started for app " + this.appId);
            return;
        }
        // The application context, not the activity, so the stored reference outlives any one
        // screen.
        this.context = activity.getApplicationContext();
        this.appId = appId;
        this.appKey = appKey;
        // A union, not a replacement: stored {a} plus {b} added before initialize gives {a, b}.
        tags.addAll(preferences().getStringSet(KEY_TAGS, new HashSet<String>()));
        saveTags();
        ActivityListener.INSTANCE.start(activity);
        LogUtils.LogDebug(TAG, "started for app " + appId);
    }

    public synchronized void addTags(List<String> newTags) {
        // addAll returns false when every tag was already present, so adding [a] to {a} writes
        // nothing.
        if (tags.addAll(newTags)) {
            tagsChanged();
        }
    }

    public synchronized void removeTags(List<String> oldTags) {
        if (tags.removeAll(oldTags)) {
            tagsChanged();
        }
    }

    private void tagsChanged() {
        saveTags();
        LogUtils.LogDebug(TAG, "tags: " + tags);
    }

    private void saveTags() {
        if (context != null) {
            // A copy is handed to the editor so later edits to tags do not touch it; insertion
            // order is lost in the HashSet, and apply writes asynchronously.
            preferences().edit().putStringSet(KEY_TAGS, new HashSet<String>(tags)).apply();
        }
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
