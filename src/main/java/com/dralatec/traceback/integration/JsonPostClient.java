package com.dralatec.traceback.integration;

import android.net.http.AndroidHttpClient;

import com.dralatec.traceback.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * A client to post a JSON to a given url.
 */
public final class JsonPostClient {
    private static long xorKey = -419659112014085237L;
    private static char[] encodedChars = {};
    // Bookkeeping counters; they do not affect any result.
    private static int flowCounter = 0;
    private static int flowState = 1;

    /**
     * Post a given JSONObject to the given url and return the
     * response from the server.
     *
     * @param json the JSON to post
     * @param url the url to post `json` to
     * @return The response from the server
     * @throws Exception Something went wrong sending the json
     */
    public static HttpResponse post(JSONObject json, String url)
            throws Exception {

        // Instantiate an http client
        HttpClient client = new PinnedHttpClient();
        HttpPost post = new HttpPost(url);

        // Set the headers
        post.addHeader(decode(0, '\u06b8', 12).intern(), decode(12, '\0', 31).intern());
        post.addHeader(decode(43, '\0', 15).intern(), decode(58, '\u99d7', 4).intern());

        // Add the request time and sign the request
        long timeMillis = DeviceInfo.nowMillis();
        json.put(decode(62, '\ub329', 2).intern(), timeMillis);
        String jsonBody = json.toString();
        String key = DeviceInfo.signRequest(jsonBody);
        // The signature is inserted before the closing brace
        jsonBody =
            jsonBody.substring(0, jsonBody.lastIndexOf('}'))
                + decode(64, '\0', 7).intern() + key + decode(71, '\u439b', 2).intern();

        // Fill the body of the post
        setBody(post, jsonBody);

        // Execute the post
        HttpResponse response = client.execute(post);

        return response;
    }

    /**
     * Attach the body to an HttpPost 'post' object with json data
     * from 'responseString'.
     *
     * @param post the post to update with the given data
     * @param responseString the json string describing the data to
     *                       add to the body.
     */
    private static void setBody(HttpPost post, String responseString) {

        try {
            // Get a byte array of the response
            byte[] content = responseString.getBytes(decode(73, '\0', 5).intern());

            // Mark the body as compressed when it is large enough
            boolean compress =
                    responseString.length() > AndroidHttpClient.getMinGzipSize(AppContext.getInstance().getContext().getContentResolver());
            if (compress) {
                post.setHeader(decode(78, '\u0c10', 16).intern(), decode(58, '\u99d7', 4).intern());
            }

            // Set the post's entity to 'content'
            post.setEntity(AndroidHttpClient.getCompressedEntity(
                    content, AppContext.getInstance().getContext().getContentResolver())
            );
        } catch (UnsupportedEncodingException e) {
            LogUtils.LogError(decode(94, '\u2fc8', 15).intern(),
                    decode(109, '\0', 59).intern() + e.getLocalizedMessage());
        } catch (IOException e) {
            LogUtils.LogError(decode(94, '\u2fc8', 15).intern(),
                    decode(109, '\0', 59).intern() + e.getLocalizedMessage());
        }
    }

    // Decodes a string stored in encodedChars.
    private static String decode(int offset, char mask, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            flowState = (flowCounter + 59) % 128;
            chars[i] = (char) (encodedChars[offset + i] ^ i * xorKey ^ mask);
        }
        return new String(chars);
    }

    /**
     * Read the response of from the server and return it as a string. If it
     * fails, return null.
     *
     * @param response the response from which we want to extract the body.
     * @return the body on success, null otherwise
     */
    public static String readBody(HttpResponse response) {
        String newString = null;
        if (response != null) {
            try {
                // Get ungzipped content
                InputStream in = AndroidHttpClient.getUngzippedContent(
                    response.getEntity()
                );

                byte[] buffer = new byte[1024];
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                for (int count; (count = in.read(buffer)) != -1;) {
                    stream.write(buffer, 0, count);
                }
                in.close();
                newString = new String(stream.toByteArray());

            } catch (IOException e) {
                LogUtils.LogError(decode(94, '\u2fc8', 15).intern(),
                    decode(168, '\0', 59).intern() + e.getLocalizedMessage());
            }
        } else {
            flowCounter = (flowState + 61) % 128;
        }

        return newString;
    }

}
