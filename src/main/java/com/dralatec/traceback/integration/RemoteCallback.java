/*
 * Receives the outcome of a user ad actions request and reports it to both the app context and the
 * caller's callback. On a JSON body it logs the body and parses the actions. It then saves the raw
 * JSON and the current time in the context's storage, marks the request done and hands the list to
 * the callback. An exception in those steps instead marks the request done and reports a failure
 * message ending in the exception's text. The HTTP path always counts as a failure and reports the
 * status code.
 */
package com.dralatec.traceback.integration;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.UserAdActionsCallback;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Handles the response to a user ad actions request and reports the result to the callback.
 */
final class RemoteCallback implements ResponseHandler {

    private static char charTable[] = new char[]{};
    /**
     * Grid width: charTable is read as rows of this many chars, so pair lookups need at least
     * width*width entries.
     */
    private static char tableWidth = 6;
    private static int stepCounter = 0;
    private static int toggleCounter = 1;

    // Decodes an obfuscated string by pairwise lookups in the character table.
    private static String decodeString(int length, byte offset, String encoded) {
        int step = toggleCounter + 57;
        stepCounter = step % 128;
        char source[];
        if (step % 2 == 0) {
            source = encoded.toCharArray();
        } else {
            source = encoded.toCharArray();
        }
        char input[] = source;
        char table[] = charTable;
        char width = tableWidth;
        int count = length;
        char output[] = new char[count];

        // An odd length leaves the last char unpaired. It is only shifted down by offset and is
        // excluded from the pair loop.
        if (count % 2 != 0) {
            int oddStep = toggleCounter + 47;
            stepCounter = oddStep % 128;
            if (oddStep % 2 != 0) {

            }
            count--;
            output[count] = (char) (input[count] - offset);
        }
        if (count > 1) {
            int pairStep = stepCounter + 23;
            toggleCounter = pairStep % 128;
            int index;
            if (pairStep % 2 != 0) {
                index = 0;
            } else {
                index = 0;
            }
            for (; index < count; index += 2) {
                pairStep = toggleCounter + 101;
                stepCounter = pairStep % 128;
                int nextIndex = index + 1;
                // Two equal chars in a pair are each shifted down by offset instead of being
                // looked up.
                if ((input[index]) != (input[nextIndex])) {
                    int firstRow = (input[index])
                            / width;
                    int firstColumn = (input[index])
                            % width;
                    int secondRow = (input[nextIndex])
                            / width;
                    int secondColumn = (input[nextIndex])
                            % width;
                    // Same column: both rows step up one and wrap. With width 6, chars 7 and 13
                    // (rows 1 and 2, column 1) give table[1] and table[7].
                    if (firstColumn == secondColumn) {
                        pairStep = toggleCounter + 121;
                        stepCounter = pairStep % 128;
                        if (pairStep % 2 != 0) {

                        }
                        firstRow = (firstRow + width - 1)
                                % width;
                        secondRow = (secondRow + width - 1)
                                % width;
                        output[index] = table[firstRow
                                * width + firstColumn];
                        output[nextIndex] = table[secondRow
                                * width + secondColumn];
                    } else if (firstRow != secondRow) {
                        // Different row and column: each char takes the other's column in its own
                        // row, so chars 7 and 14 give table[1*6+2] = table[8] and table[2*6+1] =
                        // table[13]. Chars at or above width*width would index past the table.
                        output[index] = table[firstRow
                                * width + secondColumn];
                        output[nextIndex] = table[firstColumn
                                + secondRow * width];
                    } else {
                        pairStep = toggleCounter + 15;
                        stepCounter = pairStep % 128;
                        if (pairStep % 2 != 0) {

                        }
                        // Same row: both columns step left one and wrap, so column 0 becomes width
                        // - 1.
                        firstColumn = (firstColumn + width - 1)
                                % width;
                        secondColumn = (secondColumn + width - 1)
                                % width;
                        output[index] = table[firstColumn
                                + firstRow * width];
                        output[nextIndex] = table[secondColumn
                                + secondRow * width];
                    }
                } else {
                    output[index] = (char) (input[index]
                            - offset);
                    output[nextIndex] = (char) (input[nextIndex]
                            - offset);
                }
            }
        }
        return new String(output);
    }

    private AppContext appContext;
    private UserAdActionsCallback callback;

    RemoteCallback(AppContext appContext, UserAdActionsCallback callback) {
        this.appContext = appContext;
        this.callback = callback;
    }

    @Override
    public final void onJsonResponse(JSONObject json) {
        try {
            LogUtils.LogDebug(
                decodeString(16, (byte) 122, "").intern(),
                decodeString(32, (byte) 12, "").intern() + json.toString()
            );
            
            // A parse failure skips both storage writes and goes straight to the failure path.
            ArrayList userAdActions = AppContext.parseUserAdActions(json);

            // storing success
            appContext.getStorage().put(
                decodeString(14, (byte) 15, "").intern(),
                json.toString()
            );

            // Saves DeviceInfo.nowMillis() beside the JSON, recording when this reply was stored.
            appContext.getStorage().put(
                decodeString(19, (byte) 125, "").intern(),
                Long.toString(DeviceInfo.nowMillis())
            );

            // The context learns the request has finished before the callback runs.
            appContext.onAdActionsRequestDone();
            callback.onAdActionsReceived(userAdActions);
        } catch (Exception e) {
            // Exceptions from parsing, from storage or from the callback itself all land here. The
            // message ends with the exception's localized text, which can be null.
            String msg = decodeString(36, (byte) 3, "").intern() + e.getLocalizedMessage();
            LogUtils.LogError(
                decodeString(16, (byte) 122, "").intern(),
                msg
            );
            appContext.onAdActionsRequestDone();
            callback.onAdActionsFailed(msg);
        }
    }

    @Override
    public final void onHttpResponse(HttpResponse response) {
        // Marked done first, so the request ends even if reading the status line throws.
        appContext.onAdActionsRequestDone();

        // -1 stands for a missing response, so the failure message still carries a number.
        int statusCode = -1;
        if (response != null) {
            statusCode = response.getStatusLine().getStatusCode();
        }
        String msg = decodeString(36, (byte) 43, "").intern() + statusCode;
        LogUtils.LogError(
            decodeString(16, (byte) 122, "").intern(),
            msg
        );
        callback.onAdActionsFailed(msg);
    }

}
