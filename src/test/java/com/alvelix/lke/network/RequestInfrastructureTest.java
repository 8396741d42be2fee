/*
 * Robolectric tests check how requests are signed, how answers are cached per signed query under
 * ProviderHelper, how stored answers stand in when the server or network is gone, and how chance
 * data falls back to its stored copy. Answer collects one callback for both ApiService and
 * JsonRequester, and its null success marks "not answered yet" for waitFor. age rewrites a stored
 * answer's time so the next request treats it as stale, and setOffline drops the network and tells
 * the controller to re-read it. The stub server comes up in setUp; the failing-network test stops
 * it and starts it again in a finally block.
 */
package com.alvelix.lke.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelix.lke.AppTestSupport;
import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.MainActivityPager;
import com.alvelix.lke.R;
import com.alvelix.lke.util.TextFields;
import com.alvelix.lke.util.CycleCalculator;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.util.RequestHelper;
import com.alvelix.ndk.clsA;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signed requests, the per-action cache with its offline fall-back, and the chance data fall-back. */
@RunWith(RobolectricTestRunner.class)
public class RequestInfrastructureTest {

    private Activity activity;
    private ApplicationController app;

    @Before
    public void setUp() {
        AppTestSupport.server();
        // A bare Activity serves only as the Context the helpers need.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = ApplicationController.getInstance();
    }

    /** success, message, json of one ApiService/JsonRequester answer. */
    private static class Answer implements ApiService.ApiCallback, JsonRequester.JsonCallback {
        /**
         * Boxed so null can mean the callback has not run yet.
         */
        Boolean success;
        String message;
        JSONObject json;

        @Override
        public void onResult(boolean success, String message, JSONObject json) {
            this.success = success;
            this.message = message;
            this.json = json;
        }
    }

    private Answer goods(ApiService api, String id) {
        Answer a = new Answer();
        api.getGoodsInfo(activity, id, a);
        AppTestSupport.waitFor(() -> a.success != null);
        return a;
    }

    private static HashMap<String, String> map(String k, String v) {
        HashMap<String, String> m = new HashMap<String, String>();
        m.put(k, v);
        return m;
    }

    private void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network set, refreshNetworkState makes the controller re-read
        // connectivity so later requests see the device offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.refreshNetworkState();
    }

    /** Marks the stored answer under key as written long ago. */
    private void age(String key) throws Exception {
        JSONObject stored = new JSONObject(ProviderHelper.getValue(activity, key));
        // A time of 1000 is far older than any cache span, yet the fall-back tests show such a
        // copy is still served when the network fails.
        stored.put("time", 1000);
        ProviderHelper.putValue(activity, key, stored.toString());
    }

    /** The resource list's own rows (the pull-to-refresh list wraps them with its loading views). */
    private static ListAdapter resList(Activity pager) {
        ListView list = ((PullToRefreshListView) pager.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // The pull-to-refresh list wraps the rows in a HeaderViewListAdapter for its loading
        // views, so the rows are the wrapped adapter.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static String firstTitle(ListAdapter rows) {
        // null when empty keeps waitFor polling until rows arrive.
        return rows.getCount() == 0 ? null : ((TextFields) rows.getItem(0)).getTitle();
    }

    @Test
    public void offlineUserStillSeesStoredResourceList() throws Exception {
        Intent intent = new Intent(activity, MainActivityPager.class).putExtra("Position", 3);
        // The online load stores page 1 under its signed-query key.
        ListAdapter online = resList(Robolectric.buildActivity(MainActivityPager.class, intent).setup().get());
        assertTrue(AppTestSupport.waitFor(() -> "备孕期间的运动建议".equals(firstTitle(online))));

        // These params must match the ones the list page sends, or the key would not name its
        // stored page.
        HashMap<String, String> page1 = map("page", "1");
        page1.put("size", "10");
        page1.put("sex", "1");
        page1.put("ismy", "0");
        age(RequestHelper.buildSignedQuery("BoyBabyResList", page1));
        // The aged copy is still shown offline, all ten rows of it.
        setOffline();
        Activity pager = Robolectric.buildActivity(MainActivityPager.class, intent).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> "备孕期间的运动建议".equals(firstTitle(resList(pager)))));
        assertEquals(10, resList(pager).getCount());

        // The "my" list was never loaded: the page shows the offline message.
        pager.findViewById(R.id.myresicon).performClick();
        // The "my" list has no stored copy, so offline it can show only the error text.
        assertTrue(AppTestSupport.waitFor(() -> pager.findViewById(R.id.loaderr) != null
                && ((TextView) pager.findViewById(R.id.loaderr)).getText().toString().equals("网络连接中断,请检查网络")));
    }

    @Test
    public void signedParamsCoverSortedFieldsAndReachServer() {
        HashMap<String, String> p = RequestHelper.buildSignedParams(activity, "GetGoodsInfo", map("goods_id", "1"));
        assertEquals("GetGoodsInfo", p.get("Action"));
        assertEquals(app.getUuid(), p.get("uuid"));
        // unix is in seconds and must lie within five seconds of now.
        assertTrue(Math.abs(Long.parseLong(p.get("unix")) - System.currentTimeMillis() / 1000) < 5);
        assertTrue(p.get("client").startsWith("Android-"));
        assertTrue(p.get("client_ver").contains("dpi SDK"));
        assertEquals("1.0", p.get("appver"));
        assertEquals("1", p.get("appverc"));
        // The signature covers every other field, so expectedSign rebuilds it from p.
        assertEquals(expectedSign(p), p.get("sign"));
        HashMap<String, String> q = RequestHelper.buildSignedParams(activity, "GetGoodsInfo", map("goods_id", "2"));
        assertEquals(expectedSign(q), q.get("sign"));
        q.put("goods_id", "1");
        // Copying goods_id and unix from p makes q sign like p, so the signature depends only on
        // the field values; changing goods_id alone changes it.
        q.put("unix", p.get("unix"));
        assertEquals(p.get("sign"), expectedSign(q));
        q.put("goods_id", "2");
        assertNotEquals(p.get("sign"), expectedSign(q));

        // The cache key: the same action and params give the same key, another value or action another.
        String k1 = RequestHelper.buildSignedQuery("GetGoodsInfo", map("goods_id", "1"));
        assertEquals(k1, RequestHelper.buildSignedQuery("GetGoodsInfo", map("goods_id", "1")));
        assertNotEquals(k1, RequestHelper.buildSignedQuery("GetGoodsInfo", map("goods_id", "2")));
        assertNotEquals(k1, RequestHelper.buildSignedQuery("BoyBabyResList", map("goods_id", "1")));

        // The stub refuses a request that lacks any of the signed fields: this one is accepted.
        Answer a = new Answer();
        // The reply's Result true shows the stub accepted the signed request.
        new JsonRequester().requestJson(activity, "RefreshGlobalData", new HashMap<String, String>(), 5, a);
        assertTrue(AppTestSupport.waitFor(() -> a.success != null));
        assertTrue(a.success);
        assertTrue(a.json.optBoolean("Result"));
    }

    private String expectedSign(HashMap<String, String> p) {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts keys, so {b=2, a=1, sign=x} joins to "a=1&b=2": sign is skipped and
        // substring(1) drops the leading "&". The secret key is then appended and the text passed
        // to clsA.VgetAC.
        for (Map.Entry<String, String> e : new TreeMap<String, String>(p).entrySet()) {
            if (!e.getKey().equals("sign")) {
                sb.append("&").append(e.getKey()).append("=").append(e.getValue());
            }
        }
        return clsA.VgetAC(sb.substring(1) + app.getSecretKey(), app);
    }

    @Test
    public void cacheableAnswerIsServedWhileFreshAndRefusalIsNotStored() throws Exception {
        // A positive cache span marks GetGoodsInfo as cacheable.
        assertTrue(RequestHelper.getCacheSeconds("GetGoodsInfo") > 0);
        ApiService api = new ApiService();
        String key = RequestHelper.buildSignedQuery("GetGoodsInfo", map("goods_id", "1"));
        Answer live = goods(api, "1");
        assertTrue(live.success);
        // A live answer has no iscache mark, and its text is stored under the key.
        assertFalse(live.json.has("iscache"));
        String name = live.json.getJSONObject("data").getString("goods_name");
        assertTrue(ProviderHelper.getValue(activity, key).contains(name));

        // A fresh ApiService still gets the stored answer, marked iscache, so the cache lives in
        // the provider, not in the instance.
        Answer again = new Answer();
        new ApiService().getGoodsInfo(activity, "1", again);
        assertTrue(again.success);
        assertTrue(again.json.getBoolean("iscache"));
        assertEquals(name, again.json.getJSONObject("data").getString("goods_name"));

        // Once aged, the copy is fetched again and stored with a new time.
        age(key);
        Answer renewed = goods(api, "1");
        assertFalse(renewed.json.has("iscache"));
        assertTrue(new JSONObject(ProviderHelper.getValue(activity, key)).getInt("time") > 1000);

        // A server refusal is still a successful transport: success is true, Result false, the
        // message comes from the server, and nothing is stored.
        Answer refused = goods(api, "999");
        assertTrue(refused.success);
        assertFalse(refused.json.getBoolean("Result"));
        assertEquals("商品不存在", refused.message);
        assertNull(ProviderHelper.getValue(activity, RequestHelper.buildSignedQuery("GetGoodsInfo", map("goods_id", "999"))));

        // Two requests in flight at once: each answer is stored under its own request's key.
        Answer two = new Answer();
        Answer three = new Answer();
        api.getGoodsInfo(activity, "2", two);
        api.getGoodsInfo(activity, "3", three);
        assertTrue(AppTestSupport.waitFor(() -> two.success != null && three.success != null));
        assertEquals(two.json.toString(), ProviderHelper.getValue(activity, RequestHelper.buildSignedQuery("GetGoodsInfo", map("goods_id", "2"))));
        assertEquals(three.json.toString(), ProviderHelper.getValue(activity, RequestHelper.buildSignedQuery("GetGoodsInfo", map("goods_id", "3"))));
    }

    @Test
    public void failingNetworkFallsBackToStoredAnswerOfAnyAge() throws Exception {
        ApiService api = new ApiService();
        goods(api, "1");
        age(RequestHelper.buildSignedQuery("GetGoodsInfo", map("goods_id", "1")));

        // The server gone while the device is online.
        AppTestSupport.server();
        AppTestSupport.stopServer();
        try {
            Answer stored = goods(api, "1");
            assertTrue(stored.success);
            assertTrue(stored.json.getBoolean("iscache"));
            // The stored copy comes back with its old time kept and iscache added.
            assertEquals(1000, stored.json.getInt("time"));
            Answer none = goods(api, "2");
            // With no stored copy the request fails with the connect-failed message.
            assertFalse(none.success);
            assertEquals("连接服务器失败,请重试", none.message);
        } finally {
            // Restarted in finally so the rest of this test and later tests still reach a server
            // even when an assertion above fails.
            AppTestSupport.server();
        }

        // The device offline: JsonRequester answers at once, ApiService uses what it holds.
        setOffline();
        Answer direct = new Answer();
        // Offline, JsonRequester calls back before returning, so its fields are read with no wait,
        // and json stays null.
        new JsonRequester().requestJson(activity, "RefreshGlobalData", new HashMap<String, String>(), 5, direct);
        assertFalse(direct.success);
        assertEquals("网络连接中断,请检查网络!", direct.message);
        assertNull(direct.json);
        Answer stored = new Answer();
        // ApiService also answers at once offline, from the copy stored for goods 1.
        api.getGoodsInfo(activity, "1", stored);
        assertTrue(stored.json.getBoolean("iscache"));
        Answer none = new Answer();
        api.getGoodsInfo(activity, "3", none);
        assertFalse(none.success);
        // Without a stored copy its message lacks JsonRequester's trailing "!".
        assertEquals("网络连接中断,请检查网络", none.message);
    }

    @Test
    public void chanceDataFallsBackToStoredCopyAndLiveCheckDropsCode() throws Exception {
        Calendar c = Calendar.getInstance();
        String today = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
        c.add(Calendar.DAY_OF_MONTH, -10);
        String start = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
        // The record uses the same layout as the registration form: save day, age, period, cycle,
        // last period start.
        assertTrue(CycleCalculator.saveRecordText(activity, today + ",28,5,30," + start));
        TextView chance = new TextView(activity);

        // A live answer with checkucresult 0 deletes the held code, so the chance stays hidden.
        app.setUseCode("ABCD1234");
        new ProbaService().loadProbaData(null, activity, chance, -1, null);
        // The live answer clears the held code, and loadUseCode then returns an empty string.
        assertTrue(AppTestSupport.waitFor(() -> !app.hasUseCode()));
        assertEquals("", RequestHelper.loadUseCode());
        assertEquals("---", chance.getText().toString());

        // Offline, an old stored copy is used (its checkucresult 0 deletes nothing).
        String key = RequestHelper.buildSignedQuery("ProbaformulaAllData", new HashMap<String, String>());
        // The live call stored a copy under the ProbaformulaAllData key built from empty params.
        assertNotNull(ProviderHelper.getValue(activity, key));
        JSONObject data = new JSONObject();
        // Days -20 to 20 all hold base 61.5, so whichever day is looked up shows that value.
        for (int d = -20; d <= 20; d++) {
            data.put(String.valueOf(d), new JSONObject("{\"base\":61.5,\"medicine\":8.0,\"gel\":5.0,\"position\":4.0}"));
        }
        JSONObject old = new JSONObject("{\"Result\":true,\"time\":1000,\"datauptime\":1,\"checkucresult\":0,\"usecode_status\":0}");
        ProviderHelper.putValue(activity, key, old.put("data", data).toString());
        app.setUseCode("ABCD1234");
        setOffline();
        // Offline, the stored copy is used at once and its base shows as "61.5%", while the code
        // is kept.
        new ProbaService().loadProbaData(null, activity, chance, -1, null);
        assertEquals("61.5%", chance.getText().toString());
        assertTrue(app.hasUseCode());

        // Nothing stored: the text is left as it was.
        ProviderHelper.clearValue(activity, key);
        // Blanking the text first shows the call leaves it untouched when nothing is stored.
        chance.setText("");
        new ProbaService().loadProbaData(null, activity, chance, -1, null);
        assertEquals("", chance.getText().toString());
    }
}
