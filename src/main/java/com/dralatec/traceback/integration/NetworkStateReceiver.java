/*
 * Watches broadcasts for one specific action, decides whether the device is online, and records
 * the answer in a class-wide flag that other code reads through isConnected. onReceive either
 * reports a disconnect at once or starts a background thread. That thread calls
 * checkNetworkConnection, which asks ConnectivityManager for the active network and, if one is
 * connected, makes an HTTP request through isInternetReachable. Each result is sent as a connected
 * or disconnected event through the IntentDispatcher singleton, and then the flag is stored. The
 * log tag and all literal strings are produced at run time by decodeString.
 */
package com.dralatec.traceback.integration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkStateReceiver extends BroadcastReceiver {
    public NetworkStateReceiver() {
    }

    @Override
    public final void onReceive( final Context context, Intent intent ) {

        // Only the one matching action is handled; any other action falls out of the switch, so
        // nothing is logged, dispatched or changed.
        switch ( intent.getAction().equals( decodeString( 0, '\0', 36 ).intern() ) ?  1  :  0 ) {
            case 1:
                LogUtils.LogDebug( logTag, decodeString( 36, '\uf76d', 27 ).intern() );
                // A true boolean extra is taken as lost connectivity and reported straight away. A
                // false or absent extra (the default is false) leads to the active check below.
                switch ( intent.getBooleanExtra( decodeString( 63, '\0', 14 ).intern(), false ) ?  0  :  1 ) {
                    case 1:
                        (new Thread() {
                            @Override
                            public final void run() {
                                switch ( checkNetworkConnection() ?  0  :  1 ) {
                                    case 0:
                                        IntentDispatcher dispatcher = IntentDispatcher.getInstance( context.getApplicationContext() );
                                        dispatcher.dispatchIntent( new Intent( LocalEventConsts.EVENT_NETWORK_CONNECTED ) );
                                        // The flag is written only after the event has been handed
                                        // to the dispatcher, so a listener that reads isConnected
                                        // during dispatch may still see the previous value.
                                        setConnected( true );
                                        break;

                                    case 1:
                                        final Context appContext = context.getApplicationContext();
                                        final IntentDispatcher dispatcher1 = IntentDispatcher.getInstance( appContext );
                                        dispatcher1.dispatchIntent( new Intent( LocalEventConsts.EVENT_NETWORK_DISCONNECTED ) );
                                        setConnected( false );
                                        break;
                                }

                            }
                        }).start();
                        break;

                    case 0:
                        LogUtils.LogDebug( logTag, decodeString( 77, '\u64df', 31 ).intern() );
                        IntentDispatcher dispatcher = IntentDispatcher.getInstance( context.getApplicationContext() );
                        dispatcher.dispatchIntent( new Intent( LocalEventConsts.EVENT_NETWORK_DISCONNECTED ) );
                        setConnected( false );
                        break;
                }

                break;
        }

    }

    /**
     * Both accessors synchronize on the class, so a value written by the background thread is
     * visible to readers on other threads.
     */
    public static synchronized boolean isConnected() {
        return connected;
    }

    private static synchronized void setConnected( boolean value ) {
        connected = value;
    }

    /**
     * Returns true only when the server answers HTTP 200. Any other status code or any IOException
     * gives false. The 1500 ms timeout bounds only the connect phase; this code sets no read
     * timeout.
     */
    private static boolean isInternetReachable() {

        int conRsp;
        try {
            // The URL is the device id from ConfigStore with a fixed suffix appended. A malformed
            // result raises MalformedURLException, which is an IOException, so it also ends in
            // false.
            String url = ConfigStore.getInstance().getDeviceId() + decodeString( 262, '\u9657', 5 ).intern();
            URL url1 = new URL( url );
            HttpURLConnection connection = (HttpURLConnection) url1.openConnection();
            // Both request headers must be set before connect(), because HttpURLConnection throws
            // IllegalStateException for properties set after connecting.
            connection.setRequestProperty( decodeString( 166, '\0', 10 ).intern(), decodeString( 176, '\0', 4 ).intern() );
            String connectionErrorId = decodeString( 180, '\0', 10 ).intern();
            String connectionErrorText = decodeString( 190, '\0', 5 ).intern();
            connection.setRequestProperty( connectionErrorId, connectionErrorText );
            connection.setConnectTimeout( 1500 );
            connection.connect();
            LogUtils.LogDebug( logTag, decodeString( 195, '\0', 43 ).intern() );
            // For example, a 200 status takes the true branch, while a 204 or a 301 is logged as
            // an error and returns false.
            conRsp = connection.getResponseCode();
            switch ( conRsp == 200 ?  1  : 0 ) {
                case 1:
                    LogUtils.LogDebug( logTag, decodeString( 238, '\ucece', 22 ).intern() + url + decodeString( 260, '\uf12d', 2 ).intern() );
                    tempCounter = ( tempState + 11 ) % 128;
                    return true;

                case 0:
                    LogUtils.LogError( logTag, decodeString( 267, '\u9eb1', 66 ).intern() );
                    return false;
            }
        }
        catch ( IOException exception ) {
            LogUtils.LogError( logTag, decodeString( 333, '\0', 43 ).intern() + exception.getMessage() );
            return false;
        }

        return false;
    }

    /**
     * Has three outcomes: no active network gives false, an active network that is not connected
     * gives false, and a connected network returns the HTTP reachability result. The context comes
     * from the AppContext singleton, so callers need not pass one.
     */
    public static boolean checkNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getInstance()
                .getContext()
                .getSystemService( decodeString( 376, '\uf375', 12 ).intern() );
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        switch ( activeNetwork == null ?  1  :  0 ) {
            case 0:
                tempState = ( tempCounter + 31 ) % 128;
                switch ( activeNetwork.isConnected() ?  1  :  0 ) {
                    case 0:
                        return false;

                    case 1:
                        LogUtils.LogDebug( logTag, decodeString( 108, '\0', 8 ).intern() + activeNetwork.getTypeName() + decodeString( 116, '\ubba4', 50 ).intern() );
                        return isInternetReachable();
                }

                break;

            case 1:
                return false;
        }

        return false;
    }

    private static int tempState = 1;
    private static int tempCounter = 0;

    // Decodes an obfuscated string from the table slice at offset with the given key
    private static String decodeString( int offset, char key, int length ) {
        int i = 0;
        char[] chars = new char[length];

        while ( true ) {
            switch ( i < length ?  0  :  1 ) {
                case 1:
                    return new String( chars );
                case 0:
                    tempState = ( tempCounter + 123 ) % 128;
                    // Each output char is the table char XORed with i * decodeSeed and with key,
                    // and the cast keeps only the low 16 bits of the long. For i = 0 the product
                    // is zero, so the first char is just table[offset] ^ key.
                    chars[i] = (char) (int) (decodeTable[offset + i] ^ (i * decodeSeed) ^ key);
                    ++i;
                    break;
            }
        }
    }
    private static char[] decodeTable = {};

    private static long decodeSeed = 4937754174116501791L;
    /**
     * Computed during class initialization. It depends on decodeTable and decodeSeed already being
     * assigned, which holds because static initializers run in textual order and both are declared
     * above this line.
     */
    private static String logTag = decodeString( 388, '\0', 27 ).intern();

    private static boolean connected = false;
}
