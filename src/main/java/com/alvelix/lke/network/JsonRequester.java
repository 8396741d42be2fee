/*
 * Sends one signed POST for a named action through the app's shared Volley queue and reports the
 * outcome through JsonCallback. When the device is offline it fails immediately without queueing
 * anything. Parameters are signed by RequestHelper and sent as the JSON body, to the upgrade URL
 * for "CheckAppUpGrade" and to the API URL for every other action. The response bytes are decoded
 * with the header charset, stripped of U+FEFF characters and parsed into a JSONObject.
 */
package com.alvelix.lke.network;

import android.app.Activity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.util.RequestHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON请求辅助类，负责构造请求参数并处理Volley响应。
 */
public class JsonRequester {

    /**
     * json is null whenever success is false.
     */
    public interface JsonCallback {
        void onResult(boolean success, String message, JSONObject json);
    }

    public void requestJson(Activity activity, final String action, final HashMap<String, String> apidic,
            int timeoutSeconds, final JsonCallback callback) {
        // The action name doubles as the queue tag.
        requestJson(activity, action, apidic, action, timeoutSeconds, callback);
    }

    public void requestJson(Activity activity, final String action, final HashMap<String, String> apiDic, String tag,
            int timeoutSeconds, final JsonCallback callback) {

        ApplicationController applicationController = ApplicationController.getInstance();
        // Connectivity is checked first, so no request is built while offline.
        if (applicationController.isOnline()) {
            HashMap<String, String> signedParams = RequestHelper.buildSignedParams(activity, action, apiDic);
            JSONObject jsonRequest = new JSONObject(signedParams);
            // Only the upgrade check goes to a separate URL.
            String reqUrl = action.equals("CheckAppUpGrade") ? applicationController.getUpgradeUrl() : applicationController.getApiUrl();

            JsonRequest<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.POST, reqUrl, jsonRequest,
                    new com.android.volley.Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            deliver(response);
                        }

                        private void deliver(JSONObject response) {
                            // Any parsed object counts as success; its Result field is left for
                            // ApiService to inspect.
                            callback.onResult(true, null, response);
                        }
                    }, new com.android.volley.Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A null error message becomes "errnull", so callers always receive
                            // some text.
                            callback.onResult(false, error.getMessage() != null ? error.getMessage().toString()
                                    : "errnull", null);
                        }
                    }) {

                @Override
                protected Response<JSONObject> parseNetworkResponse(
                        NetworkResponse response) {
                    try {
                        // parseCharset uses the Content-Type charset and falls back to Volley's
                        // default when none is given.
                        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                        // strip byte order marks before parsing
                        if (jsonString != null && !jsonString.equals("")) {
                            // U+FEFF characters are removed anywhere in the text, since a leading
                            // one would make JSONObject reject the body.
                            jsonString = jsonString.replace("\uFEFF", "").replace("\uFEFF\uFEFF", "");
                        }

                        // The cache headers feed Volley's own HTTP cache, which is separate from
                        // the store ApiService keeps.
                        return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        // Decoding and parsing failures both become a ParseError, which reaches
                        // the error listener and so a false callback.
                        return Response.error(new ParseError(je));
                    }
                }
            };
            // Timeout in milliseconds, one retry, backoff multiplier 1.0: with 5 seconds each of
            // up to two attempts waits 5000 ms.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, 1, 1.0f));
            applicationController.addToRequestQueue(jsObjRequest, tag);
        } else {
            // Answers synchronously, before requestJson returns; ApiService then treats this as a
            // failure and may serve a stored copy.
            callback.onResult(false, "网络连接中断,请检查网络!", null);
        }
    }
}
