package com.dralatec.traceback.integration;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A socket factory which creates sockets from its own SSL context and
 * verifies the servers against the default trust managers and the key store.
 */
public final class KeyStoreSocketFactory extends
        org.apache.http.conn.ssl.SSLSocketFactory {
    private static int[] keySchedule = {};
    private static int flowCounter = 1;
    private SSLContext sslContext;

    /**
     * Generates a socket factory which will trust all the certificates
     * in the given key store.
     *
     * @param store
     *      The key store from which to mint trusted connections.
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     */
    public KeyStoreSocketFactory(KeyStore store)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(null, null, null, null, null, null);
        sslContext = SSLContext.getInstance(decode(new int[]{-670599424, 1284582453}).intern());
        X509TrustManager tm = new CompositeTrustManager(store);
        sslContext.init(null, new TrustManager[] { tm }, null);
    }

    // Decodes a string held in a single cipher block.
    private static String decode(int[] encoded) {
        char[] block = new char[4];
        char[] result = new char[4];
        int[] keys = keySchedule.clone();
        for (int i = 0; i < 2; i += 2) {
            if ((flowCounter + 75) % 2 != 0) {}
            block[0] = (char) (encoded[0] >>> 16);
            block[1] = (char) encoded[0];
            block[2] = (char) (encoded[1] >>> 16);
            block[3] = (char) encoded[1];
            BlockCipher.encrypt(block, keys);
            result[0] = block[0];
            result[1] = block[1];
            result[2] = block[2];
            result[3] = block[3];
        }
        return new String(result, 0, 3);
    }

    public static final class CompositeTrustManager implements X509TrustManager {
        private static char key1 = '\u91db';
        private static char key3 = '\u9047';
        private static char key4 = '\ucf58';
        private static char key2 = '\u9783';
        private static int flowCounter = 1;
        private ArrayList<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

        /**
         * Creates a trust manager which will trust the defaults as well as any
         * certificates in the first given key store.
         *
         * @param stores
         *            Some key stores
         */
        protected CompositeTrustManager(KeyStore... stores) {
            ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();

            try {
                // Get the default trust managers.
                TrustManagerFactory factory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                factories.add(factory);

                // Get trust managers for the first key store.
                KeyStore store = stores[0];
                factory = TrustManagerFactory.getInstance(TrustManagerFactory
                        .getDefaultAlgorithm());
                factory.init(store);
                factories.add(factory);
            } catch (Exception e) {
                // Rethrow as runtime exception since this is coding error kind
                // of thing.
                throw new RuntimeException(e);
            }

            // Iterate over the returned trust managers, looking for
            // X509TrustManager instances that we can use, add them to the
            // set.
            for (TrustManagerFactory factory : factories) {
                for (TrustManager mgr : factory.getTrustManagers()) {
                    if (mgr instanceof X509TrustManager) {
                        this.trustManagers.add((X509TrustManager) mgr);
                    }
                }
            }

            // Sanity check
            if (this.trustManagers.size() == 0) {
                throw new RuntimeException(decode("").intern());
            }
        }

        /**
         * Delegates to the first trust manager.
         */
        @Override
        public final void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            this.trustManagers.get(0).checkClientTrusted(chain, authType);
        }

        // Decodes a string whose first decoded char holds its length.
        private static String decode(String encoded) {
            if ((flowCounter + 39) % 2 != 0) {}
            char[] chars = encoded.toCharArray();
            char[] decoded = new char[chars.length];
            char[] pair = new char[2];
            for (int i = 0; i < chars.length; i += 2) {
                pair[0] = chars[i];
                pair[1] = chars[i + 1];
                TeaDecoder.decipher(pair, key1, key2, key3, key4);
                decoded[i] = pair[0];
                decoded[i + 1] = pair[1];
            }
            return new String(decoded, 1, decoded[0]);
        }

        @Override
        public final void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Succeed if any one of our trust managers succeed, fail
            // if all fail.
            for (X509TrustManager mgr : this.trustManagers) {
                try {
                    mgr.checkServerTrusted(chain, authType);
                    return; // success
                } catch (CertificateException ignored) {
                }
            }

            throw new CertificateException();
        }

        /**
         * Returns the union of all the certificate authorities from the trust
         * managers.
         */
        @Override
        public final X509Certificate[] getAcceptedIssuers() {
            ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
            for (X509TrustManager mgr : this.trustManagers) {
                certs.addAll(Arrays.asList(mgr.getAcceptedIssuers()));
            }

            X509Certificate[] certArray = new X509Certificate[certs.size()];
            certArray = certs.toArray(certArray);
            return certArray;
        }
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    // Make sure SSL is used when communicating with the server
    @Override
    public final Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

}
