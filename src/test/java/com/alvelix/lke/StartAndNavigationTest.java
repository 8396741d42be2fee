/*
 * Robolectric tests drive the start screen, push-message routing, the registration form, the pager
 * tabs, the footer bar, the home entries and the use-code popup, checking what each screen shows
 * and which activity it starts next. Helpers start an activity through its full lifecycle, take
 * the next started intent, read the latest showing dialog's message and advance the main looper's
 * clock. Every test begins with AppTestSupport.server() called, so requests made at activity start
 * reach the stub server. Tests that open the pager call saveCycle first so a cycle record is
 * already stored. Dates are built from today's calendar, so the tests hold on any day.
 */
package com.alvelix.lke;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvelix.lke.controlview.FooterBar;
import com.alvelix.lke.controlview.UseCodeBanner;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.view.MyViewPager;
import com.alvelix.lke.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import static com.alvelix.lke.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndNavigationTest {

    @Before
    public void setUp() {
        AppTestSupport.server();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so views are inflated
     * and click listeners bound before a test touches them.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The started intent, checked to open the given class. */
    static Intent next(Activity from, Class<?> to) {
        // Each call takes the oldest started intent off the shadow's queue, so a later call sees
        // the next start rather than the same one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The message of the latest dialog while it shows, else null. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Any of three cases gives null: no dialog yet, a dismissed dialog, or a dialog without
        // the standard message view.
        if (d == null || !d.isShowing() || d.findViewById(android.R.id.message) == null) {
            return null;
        }
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void idle(long millis) {
        // The main looper is paused in Robolectric; this runs every task due within the window and
        // moves the clock forward, so idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A day n days before today, as y-m-d with unpadded month and day. */
    static String daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -n);
        // Calendar.MONTH is zero-based, hence the +1, and add() rolls across month and year ends;
        // a negative n gives a future day, as registrationChecks does with daysAgo(-1).
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    static String today() {
        return daysAgo(0);
    }

    static void saveCycle() {
        // Same layout the registration form writes: save day, age 28, period 5, cycle 30, then the
        // last period's start ten days back.
        ProviderHelper.putValue(RuntimeEnvironment.getApplication(), "startdata", today() + ",28,5,30," + daysAgo(10));
    }

    static void fill(Activity reg, String age, String period, String cycle, String last) {
        ((EditText) reg.findViewById(R.id.ageinput)).setText(age);
        ((EditText) reg.findViewById(R.id.periodinput)).setText(period);
        ((EditText) reg.findViewById(R.id.cycleinput)).setText(cycle);
        // An empty date leaves the field blank to trigger the missing-date check; otherwise
        // "y-m-d" becomes the year-month-day text the picker writes, as
        // registrationSavesAndOpensPager checks.
        if (last.equals("")) {
            ((TextView) reg.findViewById(R.id.lastperiodinput)).setText("");
        } else {
            String[] d = last.split("-");
            ((TextView) reg.findViewById(R.id.lastperiodinput)).setText(d[0] + "年" + d[1] + "月" + d[2] + "日");
        }
        // The caller reads the outcome from the latest dialog or toast, since this returns
        // nothing.
        reg.findViewById(R.id.shem_btn).performClick();
    }

    @Test
    public void startScreen() {
        MainActivity main = start(MainActivity.class, new Intent());
        // waitFor polls until the update dialog shows, since it appears only after the server's
        // answer arrives.
        assertTrue(waitFor(() -> dialogText() != null && dialogText().startsWith("1.1版本更新")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the button click run so the download request is queued before it
        // is counted.
        idle(0);
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(main.getString(R.string.server_url) + "download/lke-1.1.apk",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

        // The girl option only shows a not-yet-available dialog and starts nothing.
        main.findViewById(R.id.sexgirl).performClick();
        assertEquals("我要女宝宝 暂未开放", dialogText());
        // A first back press only warns by toast; the screen stays open.
        main.onBackPressed();
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // With no stored record, the boy option opens registration and finishes the start screen.
        main.findViewById(R.id.sexboy).performClick();
        next(main, RegMenstruationActivity.class);
        assertTrue(main.isFinishing());
    }

    /** Opens the start screen with the given push extras and returns what it starts after 800 ms. */
    static Intent route(Intent push, Class<?> to) {
        MainActivity main = start(MainActivity.class, push);
        // At 700 ms nothing has started yet; the further 100 ms reaches the 800 ms point where the
        // target opens.
        idle(700);
        assertNull(shadowOf(main).getNextStartedActivity());
        idle(100);
        Intent intent = next(main, to);
        // Every routed start carries msgpush true.
        assertTrue(intent.getBooleanExtra("msgpush", false));
        return intent;
    }

    static Intent json(String type, String cont) {
        // cont is pasted into the JSON unescaped, so it must hold no quote or backslash.
        return new Intent().putExtra("umengjson", "{\"type\":\"" + type + "\",\"cont\":\"" + cont + "\"}");
    }

    @Test
    public void pushOpensTargetAfterDelay() {
        String base = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        MainActivity main = start(MainActivity.class, json("url", base + "article.php?act=sitemail&id=3"));
        // A progress dialog covers the wait before routing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idle(800);
        // A sitemail link with an id opens the article screen with pageact sitemail and sm_id
        // taken from the id parameter.
        Intent intent = next(main, ArticleWebActivity.class);
        assertEquals("sitemail", intent.getStringExtra("pageact"));
        assertEquals("3", intent.getStringExtra("sm_id"));
        ArticleWebActivity article = start(ArticleWebActivity.class, intent);
        // The article's web view is the second child of articlebox and loads the pushed URL
        // unchanged.
        assertEquals(base + "article.php?act=sitemail&id=3",
                shadowOf((android.webkit.WebView) ((ViewGroup) article.findViewById(R.id.articlebox)).getChildAt(1)).getLastLoadedUrl());
    }

    @Test
    public void pushRoutingTargets() {
        String base = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        // A reslib link with an id opens the article with res_id.
        Intent i = route(json("url", base + "article.php?act=reslib&id=5"), ArticleWebActivity.class);
        assertEquals("reslib", i.getStringExtra("pageact"));
        assertEquals("5", i.getStringExtra("res_id"));
        // A reslib link with no id opens the pager on page 3 instead.
        assertEquals(3, route(json("url", base + "article.php?act=reslib"), MainActivityPager.class).getIntExtra("Position", -1));
        // A sitemail link with an empty id opens the mail list.
        route(json("url", base + "article.php?act=sitemail&id="), SiteMailActivity.class);
        // A URL outside the server goes to the article screen as loadurl.
        assertEquals("http://example.com/a", route(json("url", "http://example.com/a"), ArticleWebActivity.class).getStringExtra("loadurl"));
        // With umengjson set to "notification", type and cont come from separate umengjson_type
        // and umengjson_cont extras.
        Intent goods = new Intent().putExtra("umengjson", "notification").putExtra("umengjson_type", "goods")
                .putExtra("umengjson_cont", "2");
        assertEquals("2", route(goods, GoodsActivity.class).getStringExtra("goods_id"));
        // Plain type and cont extras, with no umengjson at all, are also routed.
        route(new Intent().putExtra("type", "appage").putExtra("cont", "sitemailist"), SiteMailActivity.class);
        assertEquals(3, route(json("appage", "resliblist"), MainActivityPager.class).getIntExtra("Position", -1));
    }

    @Test
    public void registrationSavesAndOpensPager() {
        MainActivity main = start(MainActivity.class, new Intent().putExtra("comefrom", "MainActivityPager"));
        main.findViewById(R.id.sexboy).performClick();
        // Even with comefrom set, no stored record sends the boy option to registration.
        RegMenstruationActivity reg = start(RegMenstruationActivity.class, next(main, RegMenstruationActivity.class));
        ((EditText) reg.findViewById(R.id.ageinput)).setText("28");
        ((EditText) reg.findViewById(R.id.periodinput)).setText("5");
        ((EditText) reg.findViewById(R.id.cycleinput)).setText("30");

        // Tapping the date field opens the wheel picker in a PopupWindow instead of a dialog.
        reg.findViewById(R.id.lastperiodinput).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        String[] d = daysAgo(10).split("-");
        View picker = popup.getContentView();
        ((WheelView) picker.findViewById(R.id.year)).setCurrentItem(5 - (Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(d[0])));
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(Integer.parseInt(d[1]) - 1);
        ((WheelView) picker.findViewById(R.id.day)).setCurrentItem(Integer.parseInt(d[2]) - 1);
        picker.findViewById(R.id.submit).performClick();
        assertFalse(popup.isShowing());
        assertEquals(d[0] + "年" + d[1] + "月" + d[2] + "日", ((TextView) reg.findViewById(R.id.lastperiodinput)).getText().toString());

        reg.findViewById(R.id.shem_btn).performClick();
        assertEquals("数据已保存,正转到首页", ShadowToast.getTextOfLatestToast());
        assertEquals(today() + ",28,5,30," + daysAgo(10), ProviderHelper.getValue(reg, "startdata"));
        Intent pager = next(reg, MainActivityPager.class);
        // The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, pager.getFlags());
        assertTrue(reg.isFinishing());
        // Starting the pager from this intent shows the saved record is enough for it to launch.
        start(MainActivityPager.class, pager);
    }

    @Test
    public void registrationDatePickerOffersTheLeapDay() {
        RegMenstruationActivity reg = start(RegMenstruationActivity.class, new Intent());
        reg.findViewById(R.id.lastperiodinput).performClick();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // leap is the nearest multiple of four at or below this year, at most three back, so the
        // year index stays between 2 and 5.
        int leap = year - year % 4;
        // The year wheel spans five years either side of this year.
        ((WheelView) picker.findViewById(R.id.year)).setCurrentItem(5 - (year - leap));
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(1);
        ((WheelView) picker.findViewById(R.id.day)).setCurrentItem(28);
        // Month index 1 is February and day index 28 is day 29, so the day wheel must list a 29th
        // in that year.
        picker.findViewById(R.id.submit).performClick();
        assertEquals(leap + "年2月29日", ((TextView) reg.findViewById(R.id.lastperiodinput)).getText().toString());
    }

    @Test
    public void registrationChecks() {
        RegMenstruationActivity reg = start(RegMenstruationActivity.class, new Intent());
        // An empty period gives the fill-every-field message.
        fill(reg, "28", "", "30", daysAgo(10));
        assertEquals("请正确填写各项", dialogText());
        // A one-day period is refused.
        fill(reg, "28", "1", "30", daysAgo(10));
        assertEquals("经期必须大于1天", dialogText());
        // Cycle 18 is below period 5 plus 14, so a warning shows.
        fill(reg, "28", "5", "18", daysAgo(10));
        assertEquals("周期小于经期加14天,计算结果可能不准确", dialogText());
        // Cycle 19 equals 5 plus 14 and passes, so the empty date is the next check to fail.
        fill(reg, "28", "5", "19", "");
        assertEquals("上次月经哪天来的?", dialogText());
        // 101 days back is outside the 100-day range.
        fill(reg, "28", "5", "19", daysAgo(101));
        assertEquals("上次月经不可能大于当前时间或100天前吧?", dialogText());
        // Dismissing first makes dialogText null unless the next submit shows a new dialog, so the
        // same text cannot come from the old one.
        ShadowDialog.getLatestDialog().dismiss();
        fill(reg, "28", "5", "19", daysAgo(-1));
        assertEquals("上次月经不可能大于当前时间或100天前吧?", dialogText());
        // After any refusal nothing is stored and nothing is started.
        assertNull(ProviderHelper.getValue(reg, "startdata"));
        assertNull(shadowOf(reg).getNextStartedActivity());

        // From the calendar page the form shows the saved record and goes back to it.
        saveCycle();
        // Coming from the calendar page, the form loads the stored record into its fields.
        reg = start(RegMenstruationActivity.class, new Intent().putExtra("comefrom", "WomanCalendarPager"));
        assertEquals("30", ((TextView) reg.findViewById(R.id.cycleinput)).getText().toString());
        // 99 days back is inside the range; this path saves with its own toast and finishes
        // without starting a screen.
        fill(reg, "29", "5", "30", daysAgo(99));
        assertEquals("数据成功保存", ShadowToast.getTextOfLatestToast());
        assertEquals(today() + ",29,5,30," + daysAgo(99), ProviderHelper.getValue(reg, "startdata"));
        assertTrue(reg.isFinishing());
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    static MyViewPager pagerOf(Activity a) {
        return (MyViewPager) a.findViewById(R.id.viewpager);
    }

    @Test
    public void mainPagerTabs() {
        saveCycle();
        MainActivity main = start(MainActivity.class, new Intent().putExtra("comefrom", "MainActivityPager"));
        main.findViewById(R.id.sexboy).performClick();
        MainActivityPager pager = start(MainActivityPager.class, next(main, MainActivityPager.class));
        // The pager holds four pages.
        assertEquals(4, pagerOf(pager).getAdapter().getCount());
        int[] icons = {R.id.bot_icon_home, R.id.bot_icon_day, R.id.bot_icon_up, R.id.bot_icon_wenzhang};
        int[] selected = {R.mipmap.bot_icon_home_sel, R.mipmap.bot_icon_day_sel, R.mipmap.bot_icon_up_sel,
                R.mipmap.bot_icon_wenzhang_sel};
        // The order 1, 3, 2, 0 moves away from the previous tab on every tap and ends on the first
        // page.
        for (int tab : new int[] {1, 3, 2, 0}) {
            pager.findViewById(icons[tab]).performClick();
            assertEquals(tab, pagerOf(pager).getCurrentItem());
            for (int i = 0; i < icons.length; i++) {
                int res = shadowOf(((ImageView) pager.findViewById(icons[i])).getDrawable()).getCreatedFromResId();
                // Only the current tab's icon is drawn from its _sel image; every other one is
                // not.
                assertEquals(i == tab, res == selected[i]);
            }
        }
        // Back from the pager starts the start screen with comefrom MainActivityPager and finishes
        // the pager.
        pager.onBackPressed();
        Intent back = next(pager, MainActivity.class);
        assertEquals("MainActivityPager", back.getStringExtra("comefrom"));
        assertTrue(pager.isFinishing());

        // The Position extra picks the opening page.
        pager = start(MainActivityPager.class, new Intent().putExtra("Position", 3));
        assertEquals(3, pagerOf(pager).getCurrentItem());
        // The buy icon starts the goods screen and finishes the pager.
        pager.findViewById(R.id.bot_icon_buy).performClick();
        next(pager, GoodsActivity.class);
        assertTrue(pager.isFinishing());
    }

    @Test
    public void footerBarWithoutSelectedTabTakesTaps() {
        Activity a = start(MainActivity.class, new Intent());
        // The footer is built with an empty attribute set and hosted by the start screen, not a
        // pager.
        FooterBar footer = new FooterBar(a, Robolectric.buildAttributeSet().build());
        for (int id : new int[] {R.id.bot_icon_day, R.id.bot_icon_up, R.id.bot_icon_wenzhang, R.id.bot_icon_buy}) {
            // None of these taps may start an activity, or next() below would read that intent
            // instead of the home one.
            footer.findViewById(id).performClick();
        }
        footer.findViewById(R.id.bot_icon_home).performClick();
        next(a, HomeActivity.class);
    }

    @Test
    public void homePageEntriesSwitchTabs() {
        saveCycle();
        MainActivityPager pager = start(MainActivityPager.class, new Intent());
        assertEquals(0, pagerOf(pager).getCurrentItem());
        int[] entries = {R.id.home_calendar, R.id.home_boy, R.id.home_res};
        for (int i = 0; i < entries.length; i++) {
            // Each entry is tapped from page 0, jumping there without animation; calendar, boy and
            // res lead to pages 1, 2 and 3.
            pagerOf(pager).setCurrentItem(0, false);
            pager.findViewById(entries[i]).performClick();
            assertEquals(i + 1, pagerOf(pager).getCurrentItem());
        }
        pagerOf(pager).setCurrentItem(0, false);
        pager.findViewById(R.id.home_shop).performClick();
        next(pager, GoodsActivity.class);
    }

    @Test
    public void useCodeGateRefusesCode() {
        saveCycle();
        MainActivityPager pager = start(MainActivityPager.class, new Intent().putExtra("Position", 2));
        TextView chance = (TextView) pager.findViewById(R.id.protxt);
        // The chance text shows "---" once loading ends with no use code held.
        assertTrue(waitFor(() -> "---".equals(chance.getText().toString())));
        UseCodeBanner banner = null;
        View page = chance;
        // Climbs the chance view's ancestors, scanning each one's direct children for the banner.
        while (banner == null) {
            page = (View) page.getParent();
            for (int i = 0; page instanceof ViewGroup && i < ((ViewGroup) page).getChildCount(); i++) {
                if (((ViewGroup) page).getChildAt(i) instanceof UseCodeBanner) {
                    banner = (UseCodeBanner) ((ViewGroup) page).getChildAt(i);
                }
            }
        }
        // The banner's first child opens the use-code popup.
        banner.getChildAt(0).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // An empty submit is refused before any request.
        popup.getContentView().findViewById(R.id.usecode_submit).performClick();
        assertEquals("请输入使用码", dialogText());
        ((EditText) popup.getContentView().findViewById(R.id.usecode_input)).setText("12345678");
        popup.getContentView().findViewById(R.id.usecode_submit).performClick();
        // The server rejects this code asynchronously, hence the poll; the popup stays open.
        assertTrue(waitFor(() -> "使用码无效".equals(dialogText())));
        assertTrue(popup.isShowing());
        popup.dismiss();
        // After the refusal the banner still shows, no code is held and the chance stays hidden.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(ApplicationController.getInstance().hasUseCode());
        assertEquals("---", chance.getText().toString());
    }
}
