/*
 * Tests the article screen and the site-mail list with Robolectric against the test server. They
 * check the article's URL, headers and delete action, the mail list's first page, paging to its
 * end and reload after a failed first load. They also check how deleting a mail in the article
 * screen shows in the list when the list resumes. Shared helpers from StartAndNavigationTest start
 * screens, take the next started intent and idle the looper. The local helpers read the list
 * through its pull view, where adapter position 0 is the pull header.
 */
package com.alvelix.lke;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelix.lke.util.MailItem;
import com.alvelix.lke.util.PrefsHelper;
import com.alvelix.lke.util.RequestHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.alvelix.lke.AppTestSupport.waitFor;
import static com.alvelix.lke.StartAndNavigationTest.dialogText;
import static com.alvelix.lke.StartAndNavigationTest.idle;
import static com.alvelix.lke.StartAndNavigationTest.next;
import static com.alvelix.lke.StartAndNavigationTest.saveCycle;
import static com.alvelix.lke.StartAndNavigationTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SiteMailAndArticleTest {

    private String base;

    @Before
    public void setUp() {
        AppTestSupport.server();
        // The base URL comes from the app's resources, so expected URLs are built the same way the
        // screens build them.
        base = RuntimeEnvironment.getApplication().getString(R.string.server_url);
    }

    static WebView web(ArticleWebActivity a) {
        // The web view is child 1 of the article box.
        return (WebView) ((ViewGroup) a.findViewById(R.id.articlebox)).getChildAt(1);
    }

    static String title(ArticleWebActivity a) {
        return ((TextView) a.findViewById(R.id.articletitle)).getText().toString();
    }

    static PullToRefreshListView list(SiteMailActivity s) {
        return (PullToRefreshListView) s.findViewById(R.id.pull_refresh_list);
    }

    static int count(SiteMailActivity s) {
        // The wrapped adapter counts mails only, without the header and footer that the pull view
        // adds.
        return ((HeaderViewListAdapter) list(s).getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
    }

    static MailItem mail(SiteMailActivity s, int position) {
        // The position is that of the header-wrapped adapter, so position 1 is the first mail.
        return (MailItem) list(s).getRefreshableView().getAdapter().getItem(position);
    }

    /** Drags the list up from its end and lets go, as a user pulls to load more. */
    static void pull(SiteMailActivity s) {
        PullToRefreshListView p = list(s);
        ListView lv = p.getRefreshableView();
        // Selecting the second-to-last item brings the list's end into view. The short idle lets
        // the layout settle before the drag.
        lv.setSelection(lv.getCount() - 2);
        idle(50);
        float x = p.getWidth() / 2f, y = p.getHeight() - 20;
        long t = SystemClock.uptimeMillis();
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 50 pixels each, then a release 500 pixels above the start, pull far
            // enough to trigger a load from the end.
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 50, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 500, 0));
    }

    /** Clicks the list row at the given position (0 is the pull header). */
    static void click(SiteMailActivity s, int position) {
        ListView lv = list(s).getRefreshableView();
        // The child view is found by subtracting the first visible position, so the click needs
        // the row to be on screen.
        lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
    }

    @Test
    public void articleShowsResourceUrlOrMail() {
        ArticleWebActivity a = start(ArticleWebActivity.class, new Intent().putExtra("pageact", "reslib").putExtra("res_id", "2"));
        assertEquals("资源库", title(a));
        assertEquals(base + "article.php?act=reslib&id=2", shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(shadowOf(web(a)).getLastAdditionalHttpHeaders().containsKey("uuid"));
        // The appver header must equal the second entry of the app version pair.
        assertEquals(RequestHelper.getAppVersion(a)[1], shadowOf(web(a)).getLastAdditionalHttpHeaders().get("appver"));
        assertEquals(View.GONE, a.findViewById(R.id.articledel).getVisibility());

        a = start(ArticleWebActivity.class, new Intent().putExtra("loadurl", base + "chat.php"));
        assertEquals(base + "chat.php", shadowOf(web(a)).getLastLoadedUrl());

        // A mail opened from a push: deleting it reports back and leads to the mail list.
        a = start(ArticleWebActivity.class, new Intent().putExtra("pageact", "sitemail").putExtra("sm_id", "14")
                .putExtra("msgpush", true));
        assertEquals("站内信", title(a));
        assertEquals(base + "article.php?act=sitemail&id=14", shadowOf(web(a)).getLastLoadedUrl());
        a.findViewById(R.id.articledel).performClick();
        ArticleWebActivity article = a;
        // Deleting finishes the article screen once the server accepts.
        assertTrue(waitFor(article::isFinishing));
        Intent intent = next(a, SiteMailActivity.class);
        SiteMailActivity s = start(SiteMailActivity.class, intent);
        assertTrue(waitFor(() -> count(s) == 10));
        // With mail 14 deleted, the first row is now 13.
        assertEquals("13", mail(s, 1).getId());
        s.onBackPressed();
        next(s, MainActivityPager.class);
    }

    @Test
    public void siteMailFromTitleBar() {
        saveCycle();
        MainActivityPager pager = start(MainActivityPager.class, new Intent());
        TextView num = (TextView) pager.findViewById(R.id.titlebar_num);
        assertTrue(waitFor(() -> num.getVisibility() == View.VISIBLE));
        // The title bar shows "14" once the mail count has loaded.
        assertEquals("14", num.getText().toString());
        ((View) num.getParent()).performClick();
        ActivityController<SiteMailActivity> c = Robolectric.buildActivity(SiteMailActivity.class,
                next(pager, SiteMailActivity.class)).setup();
        SiteMailActivity s = c.get();
        assertTrue(waitFor(() -> count(s) == 10));
        idle(200);
        assertEquals("14", mail(s, 1).getId());

        click(s, 2);
        Intent open = next(s, ArticleWebActivity.class);
        assertEquals("13", open.getStringExtra("sm_id"));
        // The list is paused while the article runs and resumed after the deletion, as when the
        // user returns to it.
        c.pause();
        ArticleWebActivity a = start(ArticleWebActivity.class, open);
        a.findViewById(R.id.articledel).performClick();
        assertTrue(waitFor(a::isFinishing));
        c.resume();
        // On resume the deleted mail is removed locally: ten rows become nine, and position 2 now
        // holds mail 12.
        assertEquals(9, count(s));
        assertEquals("12", mail(s, 2).getId());
    }

    @Test
    public void siteMailPagingToEnd() {
        SiteMailActivity s = start(SiteMailActivity.class, new Intent());
        assertTrue(waitFor(() -> count(s) == 10));
        idle(200);
        assertEquals(View.GONE, s.findViewById(R.id.gotop).getVisibility());
        pull(s);
        // The second page adds four mails, 10 + 4 = 14, and the last row is mail 1.
        assertTrue(waitFor(() -> count(s) == 14));
        idle(200);
        assertEquals(View.VISIBLE, s.findViewById(R.id.gotop).getVisibility());
        assertEquals("1", mail(s, 14).getId());
        pull(s);
        idle(200);
        assertTrue(waitFor(() -> "没有更多了".equals(ShadowToast.getTextOfLatestToast())));
        // After an empty page, pulling is turned off and the count stays 14.
        assertEquals(PullToRefreshBase.Mode.DISABLED, list(s).getMode());
        assertEquals(14, count(s));
    }

    @Test
    public void siteMailReloadAfterAFailedFirstPage() {
        AppTestSupport.stopServer();
        SiteMailActivity s;
        try {
            s = start(SiteMailActivity.class, new Intent());
            assertTrue(waitFor(() -> s.findViewById(R.id.reload) != null && s.findViewById(R.id.reload).isShown()));
        } finally {
            // The server is restarted in finally so the reload below, and later tests, can reach
            // it.
            AppTestSupport.server();
        }
        s.findViewById(R.id.reload).performClick();
        assertTrue(waitFor(() -> count(s) == 10));
        idle(200);
        // The error view is gone and the list shows.
        assertNull(s.findViewById(R.id.reload));
    }

    @Test
    public void siteMailDeletionReport() {
        ActivityController<SiteMailActivity> c = Robolectric.buildActivity(SiteMailActivity.class, new Intent()).setup();
        SiteMailActivity s = c.get();
        assertTrue(waitFor(() -> count(s) == 10));
        // Opened and left without deleting: nothing is reported and the list stays.
        click(s, 1);
        ArticleWebActivity a = start(ArticleWebActivity.class, next(s, ArticleWebActivity.class));
        a.onBackPressed();
        // Pausing and resuming runs the list's resume path, which must find no deletion to apply.
        c.pause().resume();
        assertEquals(10, count(s));
        // A deletion the server refuses shows its message and reports nothing.
        a = start(ArticleWebActivity.class, new Intent().putExtra("pageact", "sitemail").putExtra("sm_id", "99")
                .putExtra("sm_position", "1"));
        a.findViewById(R.id.articledel).performClick();
        assertTrue(waitFor(() -> "站内信不存在".equals(dialogText())));
        assertFalse(a.isFinishing());
        // A refused deletion leaves no "deletesm" entry in the "LkeTmpData" preferences.
        assertNull(PrefsHelper.getString(a, "LkeTmpData", "deletesm", null));
    }
}
