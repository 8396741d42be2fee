/*
 * Wraps three ApiService calls with app-level handling. loadProbaData picks an ovulation day,
 * either given or derived from the app's stored ovulation days, and fetches the probability table.
 * If the request or its Result fails it falls back to a stored copy, then writes today's chance
 * into a TextView and reports whether the data came from cache. checkUpgrade forwards four version
 * fields; refreshGlobalData fires its request and ignores the reply. lastOvulDay is shared between
 * loadProbaData and its callback, so overlapping loads use the most recently set value.
 */
package com.alvelix.lke.network;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.util.CycleCalculator;
import com.alvelix.lke.util.CycleRecord;
import com.alvelix.lke.util.DateUtils;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.util.RequestHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the probability, upgrade check and global data API calls.
 */
public class ProbaService {

    public interface ResultCallback {
        /**
         * true when the data came from a stored response, either ApiService's cache or the local
         * fallback below.
         */
        void onResult(boolean isFromCache);
    }

    public interface UpgradeCallback {
        void onUpgrade(HashMap<String, String> upgradeInfo);
    }

    /**
     * Ovulation day of the latest load in seconds, matching the 86400-per-day arithmetic; read
     * later inside the callback.
     */
    private long lastOvulDay = 0;

    public void loadProbaData(ApiService apiService, final Activity activity,
            final TextView pregnancyProba, long ovulDay,
            final ResultCallback callback) {
        if (apiService == null) {
            apiService = new ApiService();
        }

        // A negative ovulDay means derive one. With no stored days it becomes 0; if ol[0] is more
        // than two days before today, ol[1] is used. Example: ol[0] = today minus 3 days gives
        // ol[0] + 172800 < today, so ol[1].
        if (ovulDay < 0) {
            long ovulday;
            Integer today = DateUtils.getToday();
            Integer[] ol = ApplicationController.getInstance().getOvulationDays(activity);

            if (ol == null) {
                ovulday = 0;
            } else if (ol[0] + 86400 * 2 < today) {
                ovulday = ol[1];
            } else {
                ovulday = ol[0];
            }
            ovulDay = ovulday;
        }

        lastOvulDay = ovulDay;
        // A day of 0 or less is logged, but the request is still sent.
        if (ovulDay <= 0) {
            Log.e("NETNETNET", "getProbaformulaAllData=ovulday<=0");
        }
        apiService.probaformulaAllData(activity, new ApiService.ApiCallback() {

                @Override
                public void onResult(boolean success, String message, JSONObject json) {
                    if (success) {
                        try {
                            // success now reflects the server's Result; if that field is missing,
                            // success stays true.
                            success = json.getBoolean("Result");
                        } catch (JSONException e) {
                        }
                    }

                    boolean iscache = false;
                    if (!success) {
                        // Reads the stored parameterless ProbaformulaAllData entry directly. It
                        // must be over 100 characters and contain "datauptime", and no age check
                        // is applied.
                        String query = RequestHelper.buildSignedQuery("ProbaformulaAllData", new HashMap<String, String>());
                        String cache = ProviderHelper.getValue(activity, query);
                        if (cache != null && cache.length() > 100 && cache.startsWith("{") && cache.endsWith("}")
                                && cache.indexOf("datauptime") > -1) {
                            try {
                                json = new JSONObject(cache);
                                iscache = true;
                            } catch (JSONException e) {
                                json = null;
                            }
                        } else {
                            json = null;
                        }
                    }
                    // With no usable json the method ends silently: the text is unchanged and no
                    // callback is made.
                    if (json != null) {
                        String usecode = ApplicationController.getInstance().getUseCode();
                        try {
                            JSONObject data = json.getJSONObject("data");
                            if (!iscache && json.has("iscache") && json.getBoolean("iscache")) {
                                iscache = true;
                            }
                            // Only a live response with checkucresult 0 while a usecode longer
                            // than one character is held logs the result and sets the usecode to
                            // "delete".
                            if (!iscache && json.has("checkucresult") && json.getInt("checkucresult") == 0 && usecode != null
                                    && usecode.length() > 1) {
                                RequestHelper
                                        .writeLog(
                                                "DELETEUCODE",
                                                "checkucresult="
                                                        + (json.has("checkucresult") ? json.getInt("checkucresult") : "nohas"));
                                ApplicationController.getInstance().setUseCode("delete");
                            }

                            if (pregnancyProba != null) {
                                // Whole days since lastOvulDay, truncated. If data has no entry
                                // for that day, the previous cycle's ovulation day is used
                                // instead: today 5 days before lastOvulDay gives -5, and a 28-day
                                // cycle gives 23.
                                long day = (DateUtils.getToday() - lastOvulDay) / 86400;
                                if (!data.has(String.valueOf(day))) {
                                    CycleRecord cycleRecord = ApplicationController.getInstance().getCycleRecord(activity);
                                    if (cycleRecord != null) {
                                        day = (DateUtils.getToday() - (lastOvulDay - cycleRecord.getCycleDays() * 86400)) / 86400;
                                    }
                                }
                                if (data.has(String.valueOf(day))) {
                                    // The day's entry is turned into a percentage; without a
                                    // usecode only "---" is shown.
                                    double cd_y_chance = CycleCalculator.calcChanceScore(activity, null, data.getJSONObject(String.valueOf(day)));
                                    if (ApplicationController.getInstance().hasUseCode()) {
                                        pregnancyProba.setText(cd_y_chance + "%");
                                    } else {
                                        pregnancyProba.setText("---");
                                    }
                                } else {
                                    if (ApplicationController.getInstance().hasUseCode()) {
                                        // No entry for the day falls back to a flat 50%.
                                        pregnancyProba.setText("50%");
                                    } else {
                                        pregnancyProba.setText("---");
                                    }
                                }
                            }
                            // Reached only after parsing succeeds; a JSONException such as a
                            // missing "data" key is logged and the callback is skipped.
                            if (callback != null) {
                                callback.onResult(iscache);
                            }
                        } catch (JSONException e) {
                            Log.e("NETNETNET", "getProbaformulaData=tryerr=" + e.getMessage());
                        }
                    }
                }
            });
    }

    public void checkUpgrade(ApiService apiService, Activity activity, final UpgradeCallback callback) {
        if (apiService == null) {
            apiService = new ApiService();
        }
        apiService.checkAppUpgrade(activity, new ApiService.ApiCallback() {

            @Override
            public void onResult(boolean success, String message, JSONObject json) {
                if (success) {
                    try {
                        HashMap<String, String> upgradeInfo = new HashMap<String, String>();
                        // All four fields are required; if any is missing, or the request failed,
                        // onUpgrade is never called.
                        upgradeInfo.put("androidvercode", json.getString("androidvercode"));
                        upgradeInfo.put("androidvername", json.getString("androidvername"));
                        upgradeInfo.put("androidnewverurl", json.getString("androidnewverurl"));
                        upgradeInfo.put("androidnewvermessage", json.getString("androidnewvermessage"));
                        callback.onUpgrade(upgradeInfo);
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    public void refreshGlobalData(Activity activity, ApiService apiService) {
        if (apiService == null) {
            apiService = new ApiService();
        }
        // The reply is discarded, but ApiService still stores it and updates login state as usual.
        apiService.refreshGlobalData(activity, new ApiService.ApiCallback() {

            @Override
            public void onResult(boolean success, String message, JSONObject json) {
            }
        });
    }
}
