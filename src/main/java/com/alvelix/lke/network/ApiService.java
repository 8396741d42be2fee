/*
 * Turns each named server action into a string parameter map and sends it through sendRequest with
 * a 5-second timeout. sendRequest asks RequestHelper for a per-action cache lifetime. When that is
 * positive and caching is enabled, a stored response younger than the lifetime is returned without
 * any network call; otherwise the request goes through JsonRequester and a successful result is
 * stored under the signed query string. If the request fails, any stored copy is returned whatever
 * its age before an error is reported. The class keeps no fields; all cached data lives in
 * ProviderHelper storage.
 */
package com.alvelix.lke.network;

import android.app.Activity;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.util.RequestHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 源自 API 的业务封装，集中处理签名、缓存及扩展参数。
 */
public class ApiService {

    /**
     * success means a response or cached copy arrived, not that the server's "Result" was true; on
     * a false Result the message carries the server's MessageString.
     */
    public interface ApiCallback {
        void onResult(boolean success, String message, JSONObject json);
    }

    public void refreshGlobalData(Activity activity, final ApiCallback callback) {
        requestAction("RefreshGlobalData", activity, callback);
    }

    public void checkAppUpgrade(Activity activity, final ApiCallback callback) {
        requestAction("CheckAppUpGrade", activity, callback);
    }

    public void checkUseCode(Activity activity, String usecode, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("usecode", usecode);
        requestActionWithParams("CheckUseCode", params, activity, callback);
    }

    public void probaformulaAllData(Activity activity, final ApiCallback callback) {
        requestAction("ProbaformulaAllData", activity, callback);
    }

    /**
     * usecode is added only when longer than one character, so empty or single-character codes are
     * left out of the request.
     */
    public void probaformulaData(Activity activity, long ovulDay, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ovulday", Long.toString(ovulDay));
        String usecode = ApplicationController.getInstance().getUseCode();
        if (usecode != null && usecode.length() > 1) {
            params.put("usecode", usecode);
        }
        requestActionWithParams("ProbaformulaData", params, activity, callback);
    }

    public void getSiteMailNotReadNum(Activity activity, final ApiCallback callback) {
        requestAction("Get_SiteMail_NotReadNum", activity, callback);
    }

    /**
     * All four integers are sent as decimal strings; their meaning is left to the server.
     */
    public void boyBabyResList(Activity activity, int page, int size, int sex, int ismy, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", Integer.toString(page));
        params.put("size", Integer.toString(size));
        params.put("sex", Integer.toString(sex));
        params.put("ismy", Integer.toString(ismy));
        requestActionWithParams("BoyBabyResList", params, activity, callback);
    }

    public void siteMailList(Activity activity, int page, int size, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", Integer.toString(page));
        params.put("size", Integer.toString(size));
        requestActionWithParams("SiteMailList", params, activity, callback);
    }

    public void deleteSiteMail(Activity activity, String smId, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sm_id", smId);
        requestActionWithParams("Delete_SiteMail", params, activity, callback);
    }

    public void getGoodsInfo(Activity activity, String goodsId, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("goods_id", goodsId);
        requestActionWithParams("GetGoodsInfo", params, activity, callback);
    }

    public void mergeGetAction(Activity activity, String jsonEncode, int regionTime, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Jsonencode", jsonEncode);
        params.put("checkregiontime", String.valueOf(regionTime));
        // One call fetches the five listed sub-actions together; regionTime is sent as
        // checkregiontime.
        params.put("mergeaction", "GetCartData,GetBuyModeList,GetPayList,GetCustomerServiceList,GetRegionAll");
        requestActionWithParams("MergeGetAction", params, activity, callback);
    }

    public void getRegionAll(Activity activity, int regionTime, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("checkregiontime", String.valueOf(regionTime));
        // Calls sendRequest directly with the same 5-second timeout that requestActionWithParams
        // uses.
        sendRequest("GetRegionAll", params, activity, 5, callback);
    }

    public void orderDone(Activity activity, HashMap<String, String> params, final ApiCallback callback) {
        // The caller's map is passed straight through, so the caller chooses every key.
        requestActionWithParams("OrderDone", params, activity, callback);
    }

    public void getAlipaySignaturesUrl(Activity activity, HashMap<String, String> params, final ApiCallback callback) {
        requestActionWithParams("GetAlipaySignaturesUrl", params, activity, callback);
    }

    public void uuidOrderList(Activity activity, int page, int pageSize, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(page));
        params.put("size", String.valueOf(pageSize));
        requestActionWithParams("UuidOrderList", params, activity, callback);
    }

    public void cancelUuidOrder(Activity activity, String orderId, String backData, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("order_id", orderId);
        params.put("backdata", backData);
        requestActionWithParams("CancelUuidOrder", params, activity, callback);
    }

    public void receivedUuidOrder(Activity activity, String orderId, String backData, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("order_id", orderId);
        params.put("backdata", backData);
        requestActionWithParams("ReceivedUuidOrder", params, activity, callback);
    }

    public void uuidOrderLogistics(Activity activity, String orderId, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("order_id", orderId);
        params.put("orderby", "timedesc");
        requestActionWithParams("UuidOrderLogistics", params, activity, callback);
    }

    private void requestAction(String action, Activity activity, final ApiCallback callback) {
        // An empty map lets parameterless actions take the same signing and caching path.
        requestActionWithParams(action, new HashMap<String, String>(), activity, callback);
    }

    private void requestActionWithParams(final String action, HashMap<String, String> params, Activity activity,
            final ApiCallback callback) {
        // Every action uses a 5-second timeout.
        sendRequest(action, params, activity, 5, callback);
    }

    private void sendRequest(final String action, HashMap<String, String> params, final Activity activity,
            int timeout, final ApiCallback callback) {
        // A lifetime of 0 or less means the action is never cached: no read, no write and no
        // fallback on failure.
        int cacheSeconds = RequestHelper.getCacheSeconds(action);
        // This request's own storage key: its signed query, kept only for cacheable actions.
        String cacheKey = null;
        if (cacheSeconds > 0) {
            if (ApplicationController.getInstance().isCacheEnabled()) {
                // The signed query for this action and these params is the storage key for both
                // the lookup and the later write.
                String query = RequestHelper.buildSignedQuery(action, params);
                // A fresh hit answers the callback at once and skips the network entirely.
                if (loadCache(action, activity, query, cacheSeconds, callback)) {
                    return;
                }
                // The key is set only on a cache miss with caching enabled, so only those requests
                // write results and can fall back.
                cacheKey = query;
            }
        }
        final String key = cacheKey;

        new JsonRequester().requestJson(activity, action, params, timeout, new JsonRequester.JsonCallback() {

            @Override
            public void onResult(boolean success, String message, JSONObject json) {
                if (success) {
                    try {
                        // Only responses with Result true are stored, as full JSON text; loadCache
                        // later judges their age from the body's "time" field.
                        if (json != null && key != null && json.getBoolean("Result")) {
                            ProviderHelper.putValue(activity, key, json.toString());
                        } else if (!json.getBoolean("Result")) {
                            String errorMessage = json.getString("MessageString");
                            if (errorMessage != null && !errorMessage.trim().equals("")) {
                                message = errorMessage;
                            }
                        }
                        // Login state follows usecode_status on every reply. A missing field
                        // throws JSONException, which skips the remaining steps here but still
                        // reaches the callback.
                        ApplicationController.getInstance().setLoginState(json.getInt("usecode_status"));
                    } catch (JSONException e) {
                    }
                    // success is still true when Result was false, so callers must check Result
                    // themselves.
                    callback.onResult(success, message, json);
                    return;
                }

                boolean handled = false;
                if (key != null) {
                    // -100 makes loadCache accept the stored copy whatever its age, so a failed
                    // request can still return the last good response, marked iscache.
                    handled = loadCache(action, activity, key, -100, callback);
                }
                if (!handled) {
                    // The error text depends on connectivity: server unreachable while online, or
                    // network down.
                    String errorMsg = ApplicationController.getInstance().isOnline() ? "连接服务器失败,请重试" : "网络连接中断,请检查网络";
                    callback.onResult(success, errorMsg, json);
                }
            }
        });
    }

    /**
     * Returns true only when it has already delivered a response to the callback. Example: stored
     * time 1000 and lifetime 600 is fresh at now 1500 (1600 > 1500) but stale at now 1700.
     */
    private boolean loadCache(String action, Activity activity, String query, int cacheSeconds,
            ApiCallback callback) {
        String cache = ProviderHelper.getValue(activity, query);
        // A quick shape check rejects empty or non-object entries before parsing.
        if (cache != null && cache.length() > 10 && cache.startsWith("{") && cache.endsWith("}")) {
            try {
                JSONObject cachedJson = new JSONObject(cache);
                // -100 accepts the cached entry regardless of its age
                if (cacheSeconds == -100 || cachedJson.getInt("time") + cacheSeconds > RequestHelper.currentUnixTime()) {
                    // iscache lets callers tell a stored response from a live one.
                    cachedJson.put("iscache", true);
                    callback.onResult(true, null, cachedJson);
                    return true;
                }
            } catch (JSONException e) {
            }
        }
        // A missing "time" field or unparsable text counts as a miss.
        return false;
    }
}
