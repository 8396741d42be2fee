/*
 * Holds app-wide state for the whole process. onCreate stores the instance that getInstance hands
 * out and records the network state; after that, other classes use this object for the request
 * queue, the image loader, the server URLs, the device id, the use code, the stored cycle record
 * and one shared loading dialog. The Volley queue is built on first use and shared by
 * addToRequestQueue, the cancel methods and the image loader, so the tags set on requests let
 * callers cancel them later. The uuid and the use code are loaded through RequestHelper once and
 * then kept in fields.
 */
package com.alvelix.lke;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.alvelix.lke.util.CycleCalculator;
import com.alvelix.lke.util.CycleRecord;
import com.alvelix.lke.util.DateUtils;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.util.RequestHelper;

import java.io.File;
import java.util.Calendar;

/**
 * 应用入口: 请求队列、设备标识、使用码、周期记录与加载框
 */
public class ApplicationController extends Application {

    /**
     * getInstance returns null until onCreate has run.
     */
    private static ApplicationController instance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private ProgressDialog progressDialog;
    /**
     * A snapshot taken by refreshNetworkState; it does not follow later network changes until that
     * method is called again.
     */
    private boolean online;
    private String uuid;
    /**
     * Null means not loaded yet; after setUseCode("delete") it holds an empty string, so no reload
     * happens.
     */
    private String useCode;
    private int loginState;

    public static ApplicationController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance works for everything that runs after this point.
        instance = this;
        refreshNetworkState();
    }

    public Context getContext() {
        return getApplicationContext();
    }

    // 请求队列
    private RequestQueue getRequestQueue() {
        // The queue caches to a "volley" folder in the app cache dir and sends requests through
        // HurlStack; start() launches its dispatchers, and requests added before that would never
        // run.
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // cancelAll matches on this tag, so callers cancel their requests with the same string
        // they added them under.
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public void cancelAll(Object tag) {
        getRequestQueue().cancelAll(tag);
    }

    public void cancelAllByTags(String[] tags) {
        for (String tag : tags) {
            cancelAll(tag);
        }
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // The memory cache holds at most 20 bitmaps keyed by URL, because LruCache without a
            // sizeOf override counts entries, not bytes; the least recently used bitmap is evicted
            // first.
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public boolean isOnline() {
        return online;
    }

    public void refreshNetworkState() {
        // Only a RequestHelper state of 1 counts as online; any other value means offline.
        online = RequestHelper.getNetworkState(this) == 1;
    }

    public boolean isCacheEnabled() {
        return true;
    }

    // 服务器地址
    public String getServerUrl() {
        return getString(R.string.server_url);
    }

    public String getApiUrl() {
        // The paths are appended with no separator added, so the server_url resource has to end
        // with one.
        return getServerUrl() + "api.php";
    }

    public String getUpgradeUrl() {
        return getServerUrl() + "upgrade.php";
    }

    /**
     * The goods id is appended as is, with no URL encoding.
     */
    public String getGoodsUrl(String goodsId) {
        return getServerUrl() + "goods.php?id=" + goodsId;
    }

    public String getUuid() {
        if (uuid == null) {
            uuid = RequestHelper.getUuid(this);
        }
        return uuid;
    }

    public String getDefaultTag() {
        return "lke";
    }

    public boolean isDebugMode() {
        // True when the manifest marks the build debuggable.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public String getSecretKey() {
        return getString(R.string.secret_key);
    }

    public String getSaltKey() {
        return getString(R.string.salt_key);
    }

    public int getDensityDpi(Activity activity) {
        return RequestHelper.getDensityDpi(activity);
    }

    // 使用码
    public String getUseCode() {
        if (useCode == null) {
            useCode = RequestHelper.loadUseCode();
        }
        return useCode;
    }

    public void setUseCode(String code) {
        // The literal "delete" is a command, not a code: it removes the stored code and leaves an
        // empty one, so hasUseCode then returns false.
        if (code.equals("delete")) {
            RequestHelper.deleteUseCode();
            useCode = "";
        } else {
            RequestHelper.saveUseCode(code);
            useCode = code;
        }
    }

    public boolean hasUseCode() {
        // A code counts as held only when it is exactly 8 characters long.
        return getUseCode().length() == 8;
    }

    public void setLoginState(int state) {
        loginState = state;
    }

    // 周期数据
    public String getStartDataKey() {
        return "startdata";
    }

    /**
     * Null when loadRecord finds no valid record.
     */
    public CycleRecord getCycleRecord(Activity activity) {
        String[] fields = loadRecord(activity);
        return fields == null ? null : new CycleRecord(fields);
    }

    public Integer[] getOvulationDays(Activity activity) {
        String[] fields = loadRecord(activity);
        return fields == null ? null : CycleCalculator.calcOvulationDays(activity, fields);
    }

    // 与PeriodOvulationPager.loadPeriodData相同的检查: 五项, 开始日期在2000年至今天之间, 经期1至50天且小于周期
    private String[] loadRecord(Activity activity) {
        // The record is five comma-separated fields: fields[2] is the period length in days,
        // fields[3] the cycle length and fields[4] the start date as year-month-day.
        String data = ProviderHelper.getValue(activity, getStartDataKey());
        if (data == null) {
            return null;
        }
        String[] fields = data.split(",");
        if (fields.length != 5) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // Calendar months are zero-based, so 1 is added to compare them with the stored month.
            int month = calendar.get(Calendar.MONTH) + 1;
            int today = calendar.get(Calendar.DAY_OF_MONTH);
            String[] dd = fields[4].split("-");
            int y = Integer.valueOf(dd[0]);
            int m = Integer.valueOf(dd[1]);
            int d = Integer.valueOf(dd[2]);
            // The month's real length, so that, for example, day 31 of a 30-day month is rejected.
            int md = DateUtils.getMaxDayOfMonth(y + "-" + m + "-" + d);
            int periodDays = Integer.valueOf(fields[2]);
            // Besides the date range, the start may not lie after today, and the period must run
            // from 1 to 50 days and be shorter than the cycle: period 5 with cycle 28 passes,
            // period 28 with cycle 28 fails.
            if (dd.length == 3 && y >= 2000 && y <= year && m > 0 && m <= 12 && !(y == year && m > month)
                    && d > 0 && d <= md && !(y == year && m == month && d > today)
                    && periodDays >= 1 && periodDays <= 50 && periodDays < Integer.valueOf(fields[3])) {
                return fields;
            }
        } catch (Exception e) {
        }
        // Reached when a check fails or any parse throws, for example on non-numeric parts.
        return null;
    }

    // 加载框
    public void showLoadingDialog(Activity activity, String message) {
        // Any earlier dialog is closed first, so only one is ever shown and none is left without a
        // reference.
        dismissProgress();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message == null ? "加载中..." : message);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a second call does nothing.
        progressDialog = null;
    }

    // 客服聊天
    public boolean initAndStartChat() {
        try {
            Intent intent = new Intent(this, ArticleWebActivity.class);
            intent.putExtra("loadurl", getServerUrl() + "chat.php");
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK;
            // without it Android throws, and this method would return false.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
