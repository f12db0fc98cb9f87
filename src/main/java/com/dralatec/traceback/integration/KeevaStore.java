/*
 * Thin wrapper over a Keeva database opened with the shared application context, a database name
 * and a secret. Every method forwards to Keeva's non-encrypted key or query calls. The constructor
 * turns Keeva debug logging on when LogUtils debug logging is on, but never turns it off.
 */
package com.dralatec.traceback.integration;

import com.dralatec.keeva.Keeva;
import com.dralatec.keeva.KeevaConfig;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;

public final class KeevaStore {
    private Keeva keeva;

    public KeevaStore(String dbName, String secret) {
        KeevaConfig.logDebug |= LogUtils.logDebug;

        this.keeva = new Keeva(AppContext.getInstance().getContext(), dbName, secret);
    }

    public final int countQuery(String query) {
        return keeva.countForNonEncryptedQuery(query);
    }

    public final HashMap<String,String> queryEntries(String query) {
        return keeva.getForNonEncryptedQuery(query);
    }

    public final HashMap<String,String> queryEntriesLimited(String query) {
        return keeva.getForNonEncryptedQuery(query, 40);
    }

    public final String getValue(String key) {
        return keeva.getForNonEncryptedKey(key);
    }

    public final void removeKey(String key) {
        keeva.removeForNonEncryptedKey(key);
    }

    public final void putKey(String key, String value) {
        keeva.putForNonEncryptedKey(key, value);
    }
}
