package com.dralatec.traceback.integration;

import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps inbound events with a unique id and keeps a persistent queue of them.
 * <p/>
 */
public final class EventQueue {

    private final String keyPrefix;
    private final int maxSize;

    private final KeevaStore store;
    private KeevaStore remoteStore;

    private boolean enabled = true;

    private final String name;

    /**
     * Constructor
     *
     * @param name      - Descriptive name for logging.
     * @param keyPrefix - Prefix for all keys this object stores.
     * @param store     - Local store for the events.
     */
    public EventQueue(String name, String keyPrefix, KeevaStore store) {
        this.keyPrefix = keyPrefix;
        this.maxSize = 10000;
        this.name = name;
        this.store = store;

        // remoteStore stays null unless remote mode is on at construction; addEvent writes to it
        // only behind the same check.
        if (AppContext.getInstance().isRemoteEnabled())
            this.remoteStore = new KeevaStore(ConfigStore.getInstance().getBackupHost(),
                    decodeString(new int[]{-614115352, -1280506091, -1050492514, 1213259271, 1138593574,
                            216017258, -1775563394, 1334108116}, 14).intern());

        // Starts from what is already stored, so a queue reopened with leftover events begins with
        // the flag cleared.
        updateEnabled();
    }

    /**
     * Wraps the event json together with a random UUID.
     *
     * @param json - event json
     * @return the wrapped event
     */
    public static JSONObject wrapEvent(JSONObject json) throws JSONException {
        JSONObject wrapped = new JSONObject();
        wrapped.put(decodeString(new int[]{1210512226, 1073180091}, 4).intern(), UUID.randomUUID().toString());
        wrapped.put(decodeString(new int[]{1451853524, 130166144, 1611746247, 1029592742}, 8).intern(), json);
        return wrapped;
    }

    /**
     * Gets all events and loads them into a temporary data structure.
     *
     * @return A queue of the events, or null if there are none.
     */
    public final PriorityQueue getEvents() {
        String filter = decodeString(new int[]{999849130, -2109803580}, 1).intern();
        // Every stored event key has this filter after keyPrefix; getCount, addEvent and
        // updateEnabled count with the same pattern.
        HashMap<String, String> entries = store.queryEntriesLimited(keyPrefix + filter);

        // An empty store sets the flag again and yields null, not an empty queue, so callers must
        // check for null.
        if (entries.size() == 0) {
            setEnabled(true);
            return null;
        }


        // Ordering comes from SequencedEvent, since the store hands entries back in a HashMap with
        // no order.
        PriorityQueue queue = new PriorityQueue<SequencedEvent>();
        for (String jsonStr : entries.values()) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                queue.add(new SequencedEvent(json, true));
            } catch (Exception ex) {
                LogUtils.LogError(getTag(),
                        decodeString(new int[]{1610344828, -840468397, 784760499, -141837648, -1678054383,
                                1225359131, -818308940, 1184852364, 1835899482, -1664956372, 1702909471,
                                1966534221, 1714388788, -1675479494, 1953915996, 769624482, -2044977248,
                                -899163664, -1464757027, 1349816409, -1018052763, 1217990590}, 44).intern()
                                + jsonStr);
            }
        }

        return queue;
    }

    /**
     * Counts the events in persistent storage.
     *
     * @return - Number of stored events.
     */
    public final int getCount() {
        String filter = decodeString(new int[]{999849130, -2109803580}, 1).intern();
        return store.countQuery(keyPrefix + filter);
    }

    /**
     * Adds an event to the queue.
     * <p/>
     * The event is stored under its id, unless the queue is already full.
     *
     * @param Jo
     */
    public final void addEvent(SequencedEvent Jo) {
        int count = store.countQuery(keyPrefix + decodeString(new int[]{999849130, -2109803580}, 1).intern());

        // The count is queried before every write; once it is over maxSize the event is dropped
        // without any log.
        if (count <= maxSize) {
            String eventStr = Jo.getJson().toString();
            LogUtils.LogDebug(getTag(),
                    decodeString(new int[]{-1683073377, 974044824, 2035563844, -1282601040, -2071599854,
                            205074265, 1717946159, 1397190316}, 15).intern() + eventStr);

            String eid = Jo.getId();
            // Keys are keyPrefix plus the event id, the same form removeEvent builds, so both must
            // change together.
            String key = keyPrefix + eid;
            if (TextUtils.isEmpty(key)) {
                LogUtils.LogError(getTag(),
                        decodeString(new int[]{158445395, 1506309655, 80435409, -1854243931, -873440068,
                                1945657594, -73524767, -754752812, 830390543, 262116189, 1442930744,
                                -340294367, 1892853301, -1387988170, 1489737836, 515316426, 1936086986,
                                -1063403873, 1857485564, 1931047160, 1714388788, -1675479494}, 44).intern());
            } else {
                // Store event on local cache
                this.store.putKey(key, eventStr);

                // Store event on remote side
                if (AppContext.getInstance().isRemoteEnabled()) {
                    this.remoteStore.putKey(key, eventStr);
                }

                // Any stored event clears the flag until a later read finds the store empty.
                setEnabled(false);
            }
        }
    }

    /**
     * Removes a particular event from the store.
     *
     * @param Jo
     */
    public final void removeEvent(SequencedEvent Jo) {
        // Only the local store is touched here.
        store.removeKey(keyPrefix + Jo.getId());
    }

    /**
     * Utility function for getting the Tag
     *
     * @return the log tag for this queue
     */
    private String getTag() {
        return decodeString(new int[]{-1113578919, -1798610273, 83206006, -555747650, 2102516481, -601715029,
                -291431411, -1811344910, -2089606223, -110445745, -960544082, -280870534}, 21).intern() + name
                + decodeString(new int[]{-2079186435, -953785167}, 1).intern();
    }

    /**
     * Guarded by this object's lock.
     */
    private synchronized void setEnabled(boolean value) {
        enabled = value;
    }

    // The flag is set while no events are stored
    private void updateEnabled() {
        int count = store.countQuery(keyPrefix + decodeString(new int[]{999849130, -2109803580}, 1).intern());
        setEnabled(count <= 0);
    }

    // Decodes an encoded string, two ints (four chars) at a time
    private static String decodeString(int[] data, int length) {
        char[] block = new char[4];
        // Each int carries two chars, so out holds twice data.length chars; for example, 2 ints
        // decode to 4 chars and length 1 keeps only the first.
        char[] out = new char[data.length << 1];
        // Each call hands BlockCipher a fresh copy of KEYS, so the shared table never changes.
        int[] key = KEYS.clone();
        for (int i = 0; i < data.length; i += 2) {
            block[0] = (char) (data[i] >>> 16);
            block[1] = (char) data[i];
            block[2] = (char) (data[i + 1] >>> 16);
            block[3] = (char) data[i + 1];
            BlockCipher.decrypt(block, key);
            out[i << 1] = block[0];
            out[(i << 1) + 1] = block[1];
            out[(i << 1) + 2] = block[2];
            out[(i << 1) + 3] = block[3];
        }
        return new String(out, 0, length);
    }

    private static int KEYS[] = new int[] { 1511351076, 901230816, -1658019583, -1468319694, 789567168, -463175343, -1159794043, 958519237, 2035803885, 590199527, -1186270545, 1879271596, -1123295447, 1061659399, -81243004, -417230822, -1032727180, 322697596 };
    private static int guard = 1;
}
