/*
 * Reads the device advertising identifier and its tracking-limit flag by binding to a system
 * service over Binder, off the main thread. fetchAdInfo checks that a package is installed, binds
 * with an intent built from decode results, then blocks in AdServiceConnection.takeBinder until
 * onServiceConnected hands over the binder. It queries that binder through AdInfoServiceProxy with
 * two transactions and unbinds in every case. The static counters are rewritten by fetchAdInfo and
 * decode as they run, so concurrent calls share them.
 */
package com.dralatec.traceback.integration;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public final class AdvertisingInfoProvider {

    // Character table that encoded strings are read from
    private static char[] keyTable = {};
    private static int rollingIndex = 0;
    private static int rollingOffset = 1;

    /**
     * Holds the result of one fetchAdInfo call; the no-argument constructor leaves the id null and
     * the flag false.
     */
    public static final class AdInfo {
        private String advertisingId;
        private boolean limitAdTracking;

        AdInfo(String advertisingId, boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }

        public AdInfo() {
        }

        public final String getAdvertisingId() {
            return this.advertisingId;
        }
    }

    /**
     * Binds to the advertising id service and reads the advertising info.
     * Must not be called from the main thread.
     */
    public static AdvertisingInfoProvider.AdInfo fetchAdInfo(Context context) throws Exception {
        // ServiceConnection callbacks arrive on the main thread, so waiting there in takeBinder
        // would never return; the call fails at once instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            int step = rollingOffset + 49;
            rollingIndex = step % 128;
            throw new IllegalStateException(decode("", true, new int[]{}).intern());
        } else {
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, which
                // propagates before any bind is attempted.
                context.getPackageManager().getPackageInfo(decode("", false, new int[]{}).intern(), 0);
            } catch (Exception e) {
                throw e;
            }

            String advertisingId;
            boolean limitAdTracking;
            AdvertisingInfoProvider.AdServiceConnection conn = new AdvertisingInfoProvider.AdServiceConnection();
            Intent intent = new Intent(decode("", true, new int[]{}).intern());
            // Setting the package makes the intent resolve only to that package's service.
            intent.setPackage(decode("", false, new int[]{}).intern());

            // bindService returns false when nothing can be bound; no connection exists then, so
            // nothing is unbound before the IOException.
            if(!context.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                throw new IOException(decode("", true, new int[]{}).intern());
            }

            try {
                // Blocks until the connection delivers its binder, then reads the id and the flag
                // as two separate transactions.
                AdvertisingInfoProvider.AdInfoServiceProxy infoProxy = new AdvertisingInfoProvider.AdInfoServiceProxy(conn.takeBinder());
                advertisingId = infoProxy.getAdvertisingId();
                limitAdTracking = infoProxy.isLimitAdTrackingEnabled();
            } catch (Exception e) {
                throw e;
            } finally {
                // Unbinding in finally releases the service even when the wait or a transaction
                // fails; the application context is used for both bind and unbind so they pair up.
                context.getApplicationContext().unbindService(conn);
            }

            return new AdvertisingInfoProvider.AdInfo(advertisingId, limitAdTracking);
        }
    }

    /**
     * Decodes a string from the character table: params holds offset, length,
     * shift and rotation; the bytes of encoded flag the low bit of each char.
     */
    private static String decode(String encoded, boolean reverse, int[] params) {
        try {
            byte[] flags = encoded.getBytes("");
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] source = keyTable;
            char[] chars = new char[length];
            // Copies length chars starting at offset from the shared table; a range outside the
            // table throws and reaches sneakyThrow.
            System.arraycopy(source, offset, chars, 0, length);

            if (flags != null) {
                char[] decoded = new char[length];
                char previous = '\0';
                for (int i = 0; i < length; i++) {
                    int step = rollingIndex + 41;
                    rollingOffset = step % 128;
                    if (flags[i] == 1) {
                        // Each char is doubled, gains the flag bit, and has the previous decoded
                        // char subtracted; e.g. 50 with flag 1 after nothing gives 101, then 60
                        // with flag 0 gives 120 - 101 = 19.
                        decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                    } else {
                        decoded[i] = (char) ((chars[i] << 1) - previous);
                    }
                    previous = decoded[i];
                }
                chars = decoded;
            }

            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                // Rotates left by rotation places: for "abcde" and rotation 2, the first two chars
                // move to the end, giving "cdeab".
                System.arraycopy(copy, 0, chars, length - rotation, rotation);
                System.arraycopy(copy, rotation, chars, 0, length - rotation);
            }

            if (reverse) {
                char[] reversed = new char[length];
                for (int i = 0; i < length; i++) {
                    int step = rollingOffset + 125;
                    rollingIndex = step % 128;
                    // Reversal happens after rotation, so the order of these steps changes the
                    // output.
                    reversed[i] = chars[length - i - 1];
                }
                chars = reversed;
            }

            if (shift > 0) {
                int step = rollingOffset + 77;
                rollingIndex = step % 128;
                for (int i = 0; i < length; i++) {
                    // Subtracts the same shift from every char; e.g. 'd' with shift 3 becomes 'a'.
                    chars[i] -= shift;
                }
            }

            return new String(chars);
        } catch (Throwable t) {
            // Checked exceptions such as the encoding lookup failure from getBytes escape
            // unchanged instead of being wrapped.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write throw before the call.
        throw (T) thrown;
    }

    static final class AdServiceConnection implements ServiceConnection {
        /**
         * Marks that the binder was already requested, so each connection is consumed once.
         */
        private boolean taken;
        private final LinkedBlockingQueue<IBinder> binderQueue;

        private AdServiceConnection() {
            this.taken = false;
            // Capacity one: the queue holds at most a single pending binder.
            this.binderQueue = new LinkedBlockingQueue<>(1);
        }

        public final void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // put waits if a binder is already queued; an interrupt drops this binder
                // silently.
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
                ;
            }

        }

        /**
         * A disconnect is ignored; calls on a dead binder then fail with a RemoteException from
         * transact.
         */
        public final void onServiceDisconnected(ComponentName name) {
        }

        public final IBinder takeBinder() throws InterruptedException {
            if (this.taken) {
                throw new IllegalStateException();
            } else {
                this.taken = true;
                // take waits with no timeout until onServiceConnected has queued a binder.
                return this.binderQueue.take();
            }
        }
    }

    static final class AdInfoServiceProxy implements IInterface {
        private static char[] tokenTable = {};
        /**
         * Subtracted from every table char that decodeString reads.
         */
        private static int charOffset = 71;
        private static boolean charInput = true;
        private static boolean byteInput = true;
        private IBinder remote;

        public AdInfoServiceProxy(IBinder target) {
            this.remote = target;
        }

        public final IBinder asBinder() {
            return this.remote;
        }

        public final String getAdvertisingId() throws RemoteException {
            Parcel myData = Parcel.obtain();
            Parcel myReply = Parcel.obtain();

            String advertisingId;
            try {
                // The interface token lets the remote side confirm which interface the call is for
                // before handling transaction 1.
                myData.writeInterfaceToken(decodeString("").intern());
                this.remote.transact(1, myData, myReply, 0);
                // readException rethrows any exception the service wrote into the reply, before
                // the payload is read.
                myReply.readException();
                advertisingId = myReply.readString();
            } finally {
                // Both parcels return to the pool in finally, even when transact throws.
                myReply.recycle();
                myData.recycle();
            }

            return advertisingId;
        }

        public final boolean isLimitAdTrackingEnabled() throws RemoteException {
            Parcel myData = Parcel.obtain();
            Parcel myReply = Parcel.obtain();

            boolean limitAdTracking;
            try {
                myData.writeInterfaceToken(decodeString("").intern());
                // An int argument of 1 follows the token, ahead of transaction code 2.
                myData.writeInt(1);
                this.remote.transact(2, myData, myReply, 0);
                myReply.readException();
                // Any nonzero int in the reply counts as true.
                limitAdTracking = 0 != myReply.readInt();
            } finally {
                myReply.recycle();
                myData.recycle();
            }

            return limitAdTracking;
        }

        // Decodes a string by reading its bytes backwards as indices into the token table
        private static String decodeString(String encoded) {
            try {
                byte[] bytes = encoded.getBytes("");
                char[] table = tokenTable;
                int delta = charOffset;
                if (byteInput) {
                    int length = bytes.length;
                    char[] result = new char[length];
                    for (int i = 0; i < length; i++) {
                        // Bytes are read from last to first, each shifted by 127 to index the
                        // table; e.g. for bytes {1, 2}, result[0] is table[129] - 71 and result[1]
                        // is table[128] - 71.
                        result[i] = (char) (table[bytes[length - 1 - i] + 127] - delta);
                    }
                    return new String(result);
                }
                if (charInput) {
                    char[] charSource = null;
                    int length = charSource.length;
                    char[] result = new char[length];
                    for (int i = 0; i < length; i++) {
                        result[i] = (char) (table[charSource[length - 1 - i] - 127] - delta);
                    }
                    return new String(result);
                }
                int[] intSource = null;
                int length = intSource.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (table[intSource[length - 1 - i] - 127] - delta);
                }
                return new String(result);
            } catch (Throwable t) {
                // Checked exceptions leave without being wrapped, the same way sneakyThrow works
                // in the outer class.
                throw rethrowUnchecked(t);
            }
        }

        // Rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
