/*
 * Checks the traceback extension as the AIR runtime would use it. Each test resets the SDK's
 * statics, loads the extension through an AirHost, finds a function by its class and calls it with
 * plain Java values that the host turns into FREObjects. Answers are read as booleans. Effects are
 * checked in the tags the SDK stores in the app's shared preferences, and in how many error or
 * debug lines Robolectric's ShadowLog holds. Log counts are always compared with a count taken
 * just before the call, so lines written earlier, such as while loading the extension, don't
 * matter.
 */
package com.dralatec.traceback.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SdkState;

import host.AirHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The context's functions are registered under decoded names: each is found by its class. */
@RunWith(RobolectricTestRunner.class)
public class DralatecTracebackExtensionTest {

    private static final String EXTENSION = "com.dralatec.traceback.air.DralatecTracebackExtension";

    private AirHost host;

    @Before
    public void start() throws Exception {
        // reset runs before the new AirHost, so the extension is created against a fresh SDK.
        SdkState.reset();
        host = new AirHost(EXTENSION);
    }

    private FREFunction function(Class<?> type) {
        // The first function that is an instance of type wins; a type with no match fails the
        // test, naming the class's simple name.
        for (FREFunction function : host.functions.values()) {
            if (type.isInstance(function)) {
                return function;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private boolean call(Class<?> type, Object... args) throws Exception {
        // Every function here is expected to answer a boolean FREObject, read back with getAsBool.
        return host.call(function(type), args).getAsBool();
    }

    /** The tags the SDK keeps for the app. */
    private Set<String> keptTags() {
        // Reads the same preferences file and key the SDK writes to; when no set is stored yet,
        // the result is an empty set.
        return host.activity.getSharedPreferences("com.dralatec.traceback", Context.MODE_PRIVATE)
                .getStringSet("tags", new HashSet<String>());
    }

    private static int lines(int level) {
        int lines = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Counts the items whose type equals level, e.g. Log.ERROR, across everything
            // ShadowLog has kept.
            lines += item.type == level ? 1 : 0;
        }
        return lines;
    }

    @Test
    public void theContextRegistersTheFourFunctions() {
        assertEquals(4, host.functions.size());
        for (Class<?> type : Arrays.asList(InitializeDralatecTracebackFunction.class, SetDebugFunction.class,
                AddTagsFunction.class, RemoveTagsFunction.class)) {
            function(type);
        }
    }

    @Test
    public void initializeStartsTheSdkKeepingTagsGivenBefore() throws Exception {
        // The Object cast passes the array as one argument, an ActionScript array, rather than
        // spreading it as varargs.
        assertTrue(call(AddTagsFunction.class, (Object) new Object[] {"early"}));
        // Before initialize the tag is held but not yet written to the preferences; initialize
        // then stores it.
        assertTrue(keptTags().isEmpty());
        assertTrue(call(InitializeDralatecTracebackFunction.class, "app-id", "app-key"));
        assertEquals(new HashSet<String>(Arrays.asList("early")), keptTags());
    }

    @Test
    public void initializeWithOneStringLogsAnErrorAndStillAnswersTrue() throws Exception {
        int errors = lines(Log.ERROR);
        assertTrue(call(InitializeDralatecTracebackFunction.class, "app-id"));
        assertEquals(errors + 1, lines(Log.ERROR));
        // Initialize failed for lack of a key, so tags added afterwards never reach the
        // preferences.
        call(AddTagsFunction.class, (Object) new Object[] {"a"});
        assertTrue(keptTags().isEmpty());
    }

    @Test
    public void initializeWithANonStringLogsAnError() throws Exception {
        int errors = lines(Log.ERROR);
        assertTrue(call(InitializeDralatecTracebackFunction.class, "app-id", 7));
        assertEquals(errors + 1, lines(Log.ERROR));
    }

    @Test
    public void setDebugTurnsTheDebugLinesOnAndOff() throws Exception {
        assertTrue(call(SetDebugFunction.class, true));
        assertTrue(LogUtils.logDebug);
        int debug = lines(Log.DEBUG);
        // getFunctions writes exactly one debug line while debug is on, so it serves as a probe:
        // one more line with debug on, none after it is turned off.
        host.context.getFunctions();
        assertEquals(debug + 1, lines(Log.DEBUG));

        assertTrue(call(SetDebugFunction.class, false));
        assertFalse(LogUtils.logDebug);
        host.context.getFunctions();
        assertEquals(debug + 1, lines(Log.DEBUG));
    }

    @Test
    public void setDebugWithAWrongOrMissingArgumentKeepsTheOldValue() throws Exception {
        call(SetDebugFunction.class, true);
        int errors = lines(Log.ERROR);
        // A string where a boolean belongs, and then no argument at all, each log one error and
        // answer true, leaving logDebug at true: two more error lines.
        assertTrue(call(SetDebugFunction.class, "no"));
        assertTrue(call(SetDebugFunction.class));
        assertTrue(LogUtils.logDebug);
        assertEquals(errors + 2, lines(Log.ERROR));
    }

    @Test
    public void addTagsKeepsEachTagOnce() throws Exception {
        call(InitializeDralatecTracebackFunction.class, "app-id", "app-key");
        // The repeated "a" is kept once; a call with no argument adds nothing and still answers
        // true.
        assertTrue(call(AddTagsFunction.class, (Object) new Object[] {"a", "b", "a"}));
        assertTrue(call(AddTagsFunction.class));
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), keptTags());
    }

    @Test
    public void addTagsStopsAtTheFirstElementThatIsNoString() throws Exception {
        call(InitializeDralatecTracebackFunction.class, "app-id", "app-key");
        int errors = lines(Log.ERROR);
        // Element 2 is an Integer: adding stops there with one error, so "c" is never reached and
        // "a", already added, stays.
        call(AddTagsFunction.class, (Object) new Object[] {"a", 2, "c"});
        assertEquals(new HashSet<String>(Arrays.asList("a")), keptTags());
        assertEquals(errors + 1, lines(Log.ERROR));
    }

    @Test
    public void removeTagsTakesAwayTheTagsItHas() throws Exception {
        call(InitializeDralatecTracebackFunction.class, "app-id", "app-key");
        call(AddTagsFunction.class, (Object) new Object[] {"a", "b"});
        // "z" was never added; removing it is ignored, and a call with no argument also answers
        // true.
        assertTrue(call(RemoveTagsFunction.class, (Object) new Object[] {"a", "z"}));
        assertTrue(call(RemoveTagsFunction.class));
        assertEquals(new HashSet<String>(Arrays.asList("b")), keptTags());
    }

    /** What the runtime does with an extension, from loading to unloading. */
    private static void runLifecycle() {
        // Runs outside any AirHost, so no status listener is set on this context.
        FREExtension extension = new DralatecTracebackExtension();
        extension.initialize();
        FREContext context = extension.createContext("");
        context.getFunctions();
        context.dispose();
        extension.dispose();
    }

    @Test
    public void eachLifecycleStepWritesADebugLineWhileDebugIsOn() throws Exception {
        LogUtils.logDebug = true;
        int debug = lines(Log.DEBUG);
        runLifecycle();
        // initialize, createContext, the new context, getFunctions, the context's and the extension's dispose
        assertEquals(debug + 6, lines(Log.DEBUG));

        // With debug off, the same run writes no debug lines, so the count stays at debug + 6.
        LogUtils.logDebug = false;
        runLifecycle();
        assertEquals(debug + 6, lines(Log.DEBUG));
    }
}
