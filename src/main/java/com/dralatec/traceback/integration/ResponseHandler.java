/*
 * Callback for a request's outcome, given as parsed JSON or the raw HTTP response.
 */
package com.dralatec.traceback.integration;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public interface ResponseHandler {

    public void onJsonResponse(JSONObject result);

    public void onHttpResponse(HttpResponse response);
}
