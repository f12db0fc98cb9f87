/*
 * Acts as the AIR runtime for tests. The constructor loads the extension class by name through its
 * no-argument constructor, initializes it, creates a context, registers the host as that context's
 * status listener and keeps the function map. call converts Java values to FREObjects, runs the
 * function, then idles the main looper so work it posted has run before the caller looks. Status
 * events may arrive on other threads; onStatusEvent and awaitEvent synchronize on the host and
 * hand off through notifyAll and wait.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.air.AppEntry;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Does the AIR runtime's part under Robolectric: runs the app's activity, loads an extension by
 * its FREExtension class, creates a context, calls its functions with FREObjects and keeps every
 * status event. With print on, it prints each call's result and each event.
 */
public class AirHost implements FREContext.StatusEventListener {

    /**
     * Field initializers run before the constructor body, so the activity exists before the
     * extension is loaded.
     */
    public final AppEntry activity = Robolectric.buildActivity(AppEntry.class).setup().get();
    public final FREExtension extension;
    public final FREContext context;
    public final Map<String, FREFunction> functions;
    public final List<String[]> events = new ArrayList<String[]>();
    public boolean print;

    public AirHost(String extensionClass) throws Exception {
        extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
        extension.initialize();
        context = extension.createContext("");
        // The listener is set before getFunctions, so events sent while the functions are created
        // are kept as well.
        context.setStatusEventListener(this);
        functions = context.getFunctions();
    }

    public FREObject call(String name, Object... args) throws Exception {
        // name must be a key of functions.
        return call(functions.get(name), args);
    }

    public FREObject call(FREFunction function, Object... args) throws Exception {
        FREObject[] params = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = toFRE(args[i]);
        }
        FREObject result = function.call(context, params);
        // Idling after each call lets what the function queued on the main thread finish before
        // the result is used.
        idle();
        if (print) {
            System.out.println("  " + function.getClass().getSimpleName() + Arrays.deepToString(args) + " -> " + show(result));
        }
        return result;
    }

    public static FREObject toFRE(Object value) throws Exception {
        // null and values that are already FREObjects pass through as they are.
        if (value == null || value instanceof FREObject) {
            return (FREObject) value;
        } else if (value instanceof String) {
            return FREObject.newObject((String) value);
        } else if (value instanceof Integer) {
            return FREObject.newObject((Integer) value);
        } else if (value instanceof Double) {
            return FREObject.newObject((Double) value);
        } else if (value instanceof Boolean) {
            return FREObject.newObject((Boolean) value);
        }
        // Anything else must be an Object[]; it becomes an FREArray of the same length, each
        // element converted in turn, so arrays may nest.
        Object[] items = (Object[]) value;
        FREArray array = FREArray.newArray(items.length);
        for (int i = 0; i < items.length; i++) {
            array.setObjectAt(i, toFRE(items[i]));
        }
        return array;
    }

    /** Runs what the main thread has queued, layout passes among it. */
    public void idle() {
        // Advances the main looper's clock by 100 ms, running every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Override
    public synchronized void onStatusEvent(FREContext source, String code, String level) {
        events.add(new String[] {code, level});
        if (print) {
            System.out.println("  event " + code + ": " + level);
        }
        // Wakes any thread blocked in awaitEvent so it can look again.
        notifyAll();
    }

    /** The level of the first event with this code, waiting up to five seconds for it. */
    public synchronized String awaitEvent(String code) throws InterruptedException {
        // The deadline is fixed once, and only the time left is waited after each wake-up, so
        // unrelated events don't extend the five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            List<String> levels = levels(code);
            if (!levels.isEmpty()) {
                return levels.get(0);
            }
            long left = end - System.currentTimeMillis();
            // left is checked before wait, as wait(0) would wait with no limit; null means no
            // matching event came in time.
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /**
     * Levels in the order the events arrived; empty when none has this code.
     */
    public synchronized List<String> levels(String code) {
        List<String> levels = new ArrayList<String>();
        for (String[] event : events) {
            if (event[0].equals(code)) {
                levels.add(event[1]);
            }
        }
        return levels;
    }

    public void dispose() {
        // The context is disposed before the extension that created it.
        context.dispose();
        extension.dispose();
    }

    private static String show(FREObject result) throws Exception {
        if (result == null) {
            return "null";
        }
        // Tries string, then boolean, then number, each mismatch falling through to the next.
        try {
            return result.getAsString();
        } catch (FRETypeMismatchException notString) {
            try {
                return String.valueOf(result.getAsBool());
            } catch (FRETypeMismatchException notBoolean) {
                return String.valueOf(result.getAsDouble());
            }
        }
    }
}
