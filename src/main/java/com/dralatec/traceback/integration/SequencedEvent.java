/*
 * Wraps a JSONObject event that is checked on construction and can be ordered and compared.
 * Ordering uses a timestamp, then a sequence number, both read from a nested object that
 * getPayload also returns. Equality and hashing use only the top-level id string. validate
 * enforces the required fields before any instance exists, and each field name comes from the
 * class's own decodeString.
 */
package com.dralatec.traceback.integration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comparable is used raw, so compareTo casts its argument. Passing anything other than a
 * SequencedEvent throws ClassCastException.
 */
public final class SequencedEvent implements Comparable {

    @Override
    public final int compareTo( Object obj ) {
        SequencedEvent event = (SequencedEvent) obj;
        final long timestamp = getTimestamp();
        final long otherTimestamp = event.getTimestamp();
        // Starts at -1, which covers both "less" cases because only the greater and equal branches
        // assign. For example, timestamps 5 vs 9 give -1, and equal timestamps with sequences 3 vs
        // 2 give 1.
        int result = -1;

        switch ( timestamp < otherTimestamp ?  -1  : timestamp == otherTimestamp ?  0  :  1  ) {

            case 1:
                result = 1;
                break;

            case  0 :
                final long sequence = getSequence();
                final long otherSequence = event.getSequence();
                switch ( sequence < otherSequence ?  -1  : sequence == otherSequence ?  0  :  1  ) {

                    case 1:
                        result = 1;
                        break;

                    case  0 :
                        result = 0;
                        break;
                }

                break;
        }

        return result;
    }

    /**
     * validate runs before the field is assigned, so invalid JSON never produces an instance. The
     * persistant flag is stored exactly as given.
     */
    public SequencedEvent( JSONObject jsonevent, boolean persistant ) throws JSONException {
        validate( jsonevent );
        json = jsonevent;
        this.persistant = persistant;
    }

    public final synchronized JSONObject getJson() {
        return json;
    }

    public final JSONObject getPayload() {
        return getJson().optJSONObject( decodeString( 0, '\0', 8 ).intern() );
    }

    private long getTimestamp() {
        // The opt getter returns 0 when the timestamp key is missing or not numeric. Because
        // validate rejects a zero timestamp, a constructed event normally has a nonzero value
        // here.
        return getJson().optJSONObject( decodeString( 0, '\0', 8 ).intern() ).optLong( decodeString( 12, '\uba72', 2 ).intern() );
    }

    private long getSequence() {
        // The sequence is read with optInt and widened to long, so values beyond the int range are
        // not kept.
        return getJson().optJSONObject( decodeString( 0, '\0', 8 ).intern() ).optInt( decodeString( 14, '\0', 2 ).intern() );
    }

    public final String getId() {
        return getJson().optString( decodeString( 16, '\u0165', 4 ).intern() );
    }

    @Override
    public final String toString() {
        return getJson().toString();
    }

    @Override
    public final boolean equals( Object obj ) {
        boolean result = false;

        // Two distinct objects are equal only when their top-level id strings match; payload,
        // timestamp and the persistant flag are ignored. This matches hashCode.
        switch ( this == obj ?  1  : 0 ) {
            case 0:
                switch ( obj != null ?  1  : 0 ) {
                    case 0:
                        result = false;
                        break;

                    case 1:
                        switch ( getClass() != obj.getClass() ?  1  : 0 ) {

                            case 0:
                                SequencedEvent seq = (SequencedEvent) obj;
                                String idSeq = getJson().optString( decodeString( 16, '\u0165', 4 ).intern() );
                                result = idSeq.equals( seq.getJson().optString( decodeString( 16, '\u0165', 4 ).intern() ) );
                                break;

                            case 1:
                                result = false;
                                break;
                        }

                        break;
                }

                break;

            case 1:
                result = true;
                break;
        }

        return result;
    }

    @Override
    public final int hashCode() {
        // The hash derives from the id alone, so objects that are equal under equals also share a
        // hash code.
        return getJson() != null ? getId().hashCode() : 0;
    }

    /**
     * Checks in this order: a null object throws NullPointerException, then the nested object, a
     * string inside it, a nonzero timestamp and the top-level id. Each failed check has its own
     * JSONException message. The org.json get methods also throw JSONException by themselves when
     * a key is missing or has the wrong type.
     */
    private static void validate( JSONObject jsonevent ) throws JSONException {
        switch ( jsonevent == null ?  1  : 0 ) {
            case 0:
                switch ( jsonevent.getJSONObject( decodeString( 0, '\0', 8 ).intern() ) == null ?  1  : 0 ) {
                    case 0:
                        switch ( jsonevent.getJSONObject( decodeString( 0, '\0', 8 ).intern() ).getString( decodeString( 8, '\uaad4', 4 ).intern() ) == null ?  1  : 0 ) {

                            case 0:
                                // A timestamp of exactly 0 is rejected, so a zero time cannot
                                // appear in a valid event.
                                switch ( jsonevent.getJSONObject( decodeString( 0, '\0', 8 ).intern() ).getLong( decodeString( 12, '\uba72', 2 ).intern() ) == 0L ?  1  : 0 ) {
                                    case 0:
                                        switch ( jsonevent.getString( decodeString( 16, '\u0165', 4 ).intern() ) == null ?  1  : 0 ) {
                                            case 0:
                                                break;

                                            case 1:
                                                throw new JSONException( decodeString( 121, '\u70c6', 24 ).intern() );
                                        }

                                        break;

                                    case 1:
                                        throw new JSONException( decodeString( 100, '\0', 21 ).intern() );
                                }

                                break;

                            case 1:
                                throw new JSONException( decodeString( 76, '\0', 24 ).intern() );
                        }

                        break;

                    case 1:
                        throw new JSONException( decodeString( 44, '\u0479', 32 ).intern() );
                }

                break;

            case 1:
                throw new NullPointerException( decodeString( 20, '\u1e0d', 24 ).intern() );
        }

    }
    private static char[] decodeTable = {};

    /**
     * This seed is separate from NetworkStateReceiver's, and each class decodes only its own
     * private table with it.
     */
    private static long decodeSeed = 9039155331945201624L;

    // Decodes an obfuscated string from the table slice at offset with the given key
    private static String decodeString( int offset, char key, int length ) {
        int i = 0;
        char[] chars = new char[length];

        while ( true ) {
            switch ( i < length ?  0  :  1 ) {
                case 1:
                    return new String( chars );

                case 0:
                    // Uses the same rule as NetworkStateReceiver: table char XOR (i * decodeSeed)
                    // XOR key, narrowed to 16 bits by the char cast.
                    chars[i] = (char) (decodeTable[offset + i] ^ (i * decodeSeed) ^ key);
                    ++i;
                    break;
            }
        }
    }
    private JSONObject json;
    private boolean persistant;
}
