/*
 * Lookups shared by ad network integrations: reflective searches over declared fields, shallow
 * JSON copies, store-link parsing, a depth-first view search for a WebView, and access to the
 * ActivityListener singleton. Most field helpers read only one class's getDeclaredFields, so
 * inherited fields are found only by getFields with superclasses set. Nothing is cached, so each
 * call repeats the reflection.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers the ad network integrations share: reflection over fields, JSON copies, the activity in front. */
public class IntegrationUtils {

    private static final String TAG = "IntegrationUtils";
    /**
     * Captures an id query value up to the next & or #; "?x=1&id=com.a.b#top" gives com.a.b.
     */
    private static final Pattern PACKAGE_ID = Pattern.compile("[?&]id=([^&#]+)");

    /** The fields obj's class declares, and with superclasses, those its superclasses declare too. */
    public static Field[] getFields(Object obj, boolean superclasses) {
        List<Field> fields = new ArrayList<Field>();
        // With superclasses false, the update step sets type to null, so only obj's own class is
        // read; with true the loop walks up to Object and then stops.
        for (Class<?> type = obj.getClass(); type != null; type = superclasses ? type.getSuperclass() : null) {
            Collections.addAll(fields, type.getDeclaredFields());
        }
        // The subclass's fields come first, then each superclass's in turn.
        return fields.toArray(new Field[0]);
    }

    /** The first field type declares whose type is fieldType, or null. */
    public static Field getFirstFieldOfType(Class<?> type, Class<?> fieldType) {
        for (Field field : type.getDeclaredFields()) {
            // equals, not isAssignableFrom, so a field declared as a subtype or supertype of
            // fieldType is skipped; getDeclaredFields has no guaranteed order, so "first" follows
            // the runtime's order.
            if (field.getType().equals(fieldType)) {
                return field;
            }
        }
        return null;
    }

    /** The first field type declares whose name starts with prefix, or null. */
    public static Field getFirstFieldWithPrefix(Class<?> type, String prefix) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().startsWith(prefix)) {
                return field;
            }
        }
        return null;
    }

    /** The value of the first static String field type declares whose name starts with prefix, or null. */
    public static String getFirstString(Class<?> type, String prefix) {
        for (Field field : type.getDeclaredFields()) {
            // Only static fields qualify because get(null) reads a static value and would throw
            // for an instance field.
            if (field.getType().equals(String.class) && Modifier.isStatic(field.getModifiers())
                    && field.getName().startsWith(prefix)) {
                try {
                    // setAccessible lets a private constant be read; an access failure is logged
                    // and the search goes on to the next matching field.
                    field.setAccessible(true);
                    return (String) field.get(null);
                } catch (IllegalAccessException e) {
                    LogUtils.LogError(TAG, "getFirstString: " + e.getLocalizedMessage());
                }
            }
        }
        return null;
    }

    public static JSONObject copyJSONObject(JSONObject source) {
        JSONObject copy = new JSONObject();
        // The copy is shallow: a nested JSONObject or JSONArray is shared with source.
        copyJSONEntries(copy, source);
        return copy;
    }

    /** Puts each of source's entries into target, over any entry of the same key. */
    public static void copyJSONEntries(JSONObject target, JSONObject source) {
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                // put throws JSONException for a non-finite number; that key is logged and
                // skipped, and the rest are still copied.
                target.put(key, source.opt(key));
            } catch (JSONException e) {
                LogUtils.LogError(TAG, "copyJSONEntries: " + e.getLocalizedMessage());
            }
        }
    }

    /** The app's package name in a store link (its id parameter), or null. */
    public static String extractPackageNameFromString(String link) {
        Matcher matcher = PACKAGE_ID.matcher(link);
        // find, not matches, so the parameter may sit anywhere in the text; only the first id
        // counts, and a null link throws NullPointerException.
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The activity in front, as the SDK's activity listener last saw it. */
    public static Activity getCurrentActivity() {
        return ActivityListener.INSTANCE.getCurrentActivity();
    }

    /**
     * The first WebView in root's view tree (the activity's window when root is null), going at
     * most maxDepth levels down (no limit when negative); null if there is none.
     */
    public static WebView getAdWebViewFromActivity(Activity activity, int maxDepth, View root) {
        // A null root marks the top-level call; recursive calls always pass a child, so the window
        // is looked up once.
        if (root == null) {
            if (activity == null || activity.getWindow() == null) {
                return null;
            }
            root = activity.getWindow().getDecorView();
        }
        // A WebView is returned before its own children are looked at, so a WebView nested inside
        // it is never the answer.
        if (root instanceof WebView) {
            return (WebView) root;
        }
        // Each level subtracts one: maxDepth 1 checks root and its direct children. A negative
        // start only grows more negative, never reaches 0, and so never stops the descent.
        if (maxDepth != 0 && root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView webView = getAdWebViewFromActivity(activity, maxDepth - 1, group.getChildAt(i));
                if (webView != null) {
                    return webView;
                }
            }
        }
        return null;
    }

    /** Asks the SDK's activity listener to watch the ad activity that info describes. */
    public static void setupActivityListener(JSONObject info) {
        ActivityListener.INSTANCE.watch(info);
    }
}
