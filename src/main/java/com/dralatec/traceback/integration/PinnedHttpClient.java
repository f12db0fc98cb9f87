/*
 * Builds an HTTP client whose single-connection manager knows two schemes: a plain one on port 80
 * and a secure one on port 443. The secure scheme uses a KeyStoreSocketFactory built from a key
 * store read from a class-path resource. DefaultHttpClient calls createClientConnectionManager,
 * which calls loadKeyStore, and decode supplies the scheme names, store type, resource path and
 * password.
 */
package com.dralatec.traceback.integration;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * An HTTP client whose secure scheme trusts the bundled key store in
 * addition to the default trust managers.
 */
public class PinnedHttpClient extends DefaultHttpClient {
    private static char key1 = '\u71ff';
    private static char key3 = '\u061a';
    private static char key4 = '\u3de2';
    private static char key2 = '\ua69e';

    public PinnedHttpClient() {
        super();
    }

    @Override protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(
                new Scheme(decode("").intern(), PlainSocketFactory
                        .getSocketFactory(), 80));
        registry.register(new Scheme(decode("").intern(), loadKeyStore(), 443));
        return new SingleClientConnManager(getParams(), registry);
    }

    private static KeyStoreSocketFactory loadKeyStore() {
        try {
            KeyStore trustStore = KeyStore.getInstance(decode("").intern());

            InputStream in = PinnedHttpClient.class.getClassLoader().getResourceAsStream(decode("").intern());
            try {
                // Initialize the keystore with the provided trusted certificates.
                // Provide the password of the keystore.
                trustStore.load(in, decode("").intern().toCharArray());
            } finally {
                // getResourceAsStream returns null when the resource is absent, so close is
                // guarded; KeyStore.load given a null stream creates an empty store.
                if (in != null) {
                    in.close();
                }
            }

            return new KeyStoreSocketFactory(trustStore);
        } catch (Exception e) {
            // Any failure here (store type, reading, password, SSL context setup) becomes an
            // AssertionError, which handlers that catch only Exception do not stop.
            throw new AssertionError(e);
        }
    }

    // Decodes a string whose first decoded char holds its length.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        char[] decoded = new char[chars.length];
        char[] pair = new char[2];
        // Chars are read two at a time, so the encoded length must be even.
        for (int i = 0; i < chars.length; i += 2) {
            pair[0] = chars[i];
            pair[1] = chars[i + 1];
            TeaDecoder.decipher(pair, key1, key2, key3, key4);
            decoded[i] = pair[0];
            decoded[i + 1] = pair[1];
        }
        // The first decoded char is the length, and the result is that many chars after it.
        return new String(decoded, 1, decoded[0]);
    }
}
