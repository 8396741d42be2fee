/*
 * Drives the resource library tab of the main pager through Robolectric against the test server.
 * Each test starts from setUp, which opens the pager on tab 3 and waits for the first page of ten
 * rows. Tests then paginate by pull gestures, open an item into the article screen, switch to the
 * "my" list and back, and check that a late page for the abandoned list is dropped. The static
 * pullUp is also reused by other tests for any pull-to-refresh list.
 */
package com.alvelix.lke;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the resource library, tab 3 of the main pager. */
@RunWith(RobolectricTestRunner.class)
public class ResourceListTest {

    private MainActivityPager pager;
    private PullToRefreshListView list;
    private ListView rows;

    @Before
    public void setUp() {
        // Called before each test so the list's first request has a server to answer.
        AppTestSupport.server();
        // The "Position" extra selects which pager tab is shown; 3 is the resource library.
        pager = Robolectric.buildActivity(MainActivityPager.class, new Intent().putExtra("Position", 3)).setup().get();
        list = (PullToRefreshListView) pager.findViewById(R.id.pull_refresh_list);
        rows = list.getRefreshableView();
        // The first page holds ten rows, so the tests below can count later pages from a known
        // base.
        assertTrue(AppTestSupport.waitFor(() -> count() == 10));
    }

    /** Rows shown, without the pull view's header and footer. */
    private int count() {
        // The pull view wraps the list adapter with its own header and footer loading views. For
        // example, an adapter count of 12 with one header and one footer gives 10 real rows.
        return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
    }

    /** The user scrolls to the last row and pulls up past the end of the list. */
    static void pullUp(PullToRefreshListView list) {
        // Thirty scrolls of 200 pixels move the list up to 6000 pixels, enough to reach the last
        // row. The pull-from-end gesture only counts once the list sits at its end.
        for (int i = 0; i < 30; i++) {
            list.getRefreshableView().scrollListBy(200);
        }
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() * 0.8f;
        // The drag starts at 80% of the list's height. It moves 60 pixels up in each of five
        // steps, 10 ms apart, then lifts 300 pixels above the start. This is far enough to pass
        // the pull threshold and start a load.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 300, 0));
    }

    @Test
    public void pullLoadsPagesUntilTheEndAndGoTopReturns() {
        View goTop = pager.findViewById(R.id.reslist_gotop);
        assertEquals("男宝宝资源库", ((TextView) pager.findViewById(R.id.resbartitle)).getText().toString());
        // The go-top button stays hidden while only the first page is shown.
        assertEquals(View.GONE, goTop.getVisibility());

        pullUp(list);
        // Page two adds five rows (10 + 5 = 15). Waiting also for refreshing to end keeps the next
        // pull from landing mid-load.
        assertTrue(AppTestSupport.waitFor(() -> count() == 15 && !list.isRefreshing()));
        assertEquals(View.VISIBLE, goTop.getVisibility());
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, list.getMode());

        // The third page is empty: the end of the list turns pulling off.
        pullUp(list);
        assertTrue(AppTestSupport.waitFor(() -> "没有更多了".equals(ShadowToast.getTextOfLatestToast())));
        // The mode change may lag the toast, so it is waited for first. The plain assertion after
        // it then gives the failure message.
        AppTestSupport.waitFor(() -> list.getMode() == PullToRefreshBase.Mode.DISABLED);
        assertEquals(PullToRefreshBase.Mode.DISABLED, list.getMode());
        assertEquals(15, count());

        goTop.performClick();
        // Two seconds of main-looper time let the smooth scroll back to the top finish before the
        // position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, rows.getFirstVisiblePosition());
    }

    @Test
    public void itemOpensTheArticleAndTheMyListShowsIt() throws Exception {
        // The click position skips the header views, so it lands on the second data row, whose
        // resource id is 14.
        shadowOf(rows).performItemClick(rows.getHeaderViewsCount() + 1);
        Intent open = shadowOf(pager).getNextStartedActivity();
        assertEquals(ArticleWebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("reslib", open.getStringExtra("pageact"));
        assertEquals("14", open.getStringExtra("res_id"));

        // The article screen loads the page with the device's headers; what its web view would fetch
        // is fetched here, and the server records the resource as opened.
        ArticleWebActivity article = Robolectric.buildActivity(ArticleWebActivity.class, open).setup().get();
        WebView web = findWebView(article.getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.endsWith("article.php?act=reslib&id=14"));
        // The request is replayed with the web view's extra headers. The server sees the same
        // device headers the page load would send and so records resource 14 as opened.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> h : shadowOf(web).getLastAdditionalHttpHeaders().entrySet()) {
            page.setRequestProperty(h.getKey(), h.getValue());
        }
        assertEquals(200, page.getResponseCode());

        pager.findViewById(R.id.myresicon).performClick();
        // The "my" list then contains exactly the one resource opened above.
        assertTrue(AppTestSupport.waitFor(() -> count() == 1));
        assertEquals("我的资源库", ((TextView) pager.findViewById(R.id.resbartitle)).getText().toString());
        assertEquals(View.INVISIBLE, pager.findViewById(R.id.myresicon).getVisibility());
        assertEquals("14", ((com.alvelix.lke.util.TextFields) rows.getAdapter().getItem(rows.getHeaderViewsCount())).getResId());

        // The toolbar's back arrow returns to the boy list.
        findNavigation((ViewGroup) pager.findViewById(R.id.resbartitle).getParent()).performClick();
        assertTrue(AppTestSupport.waitFor(() -> count() == 10));
        assertEquals("男宝宝资源库", ((TextView) pager.findViewById(R.id.resbartitle)).getText().toString());
    }

    @Test
    public void aPagePendingForTheOldListIsDroppedOnSwitch() {
        // "My" is tapped, then the back arrow before the "my" page has answered.
        pager.findViewById(R.id.myresicon).performClick();
        findNavigation((ViewGroup) pager.findViewById(R.id.resbartitle).getParent()).performClick();
        // One second lets the delayed "my" response arrive. The boy list must still show its ten
        // rows rather than the late page.
        AppTestSupport.settle(1000);
        assertEquals(10, count());
        // The next pull brings page 2 of the boy list.
        pullUp(list);
        // Fifteen rows prove the page counter still belongs to the boy list: page 2 was requested,
        // not a page of the "my" list.
        assertTrue(AppTestSupport.waitFor(() -> count() == 15 && !list.isRefreshing()));
    }

    /**
     * Only direct children of the toolbar are scanned, and the first ImageButton is taken as the
     * back arrow. If there is none, the test fails.
     */
    private static View findNavigation(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no back arrow");
    }

    /**
     * Depth-first search in child order: the first WebView found wins, and null comes back when
     * the tree holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
