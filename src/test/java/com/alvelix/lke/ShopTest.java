/*
 * Exercises the shop flow with Robolectric against the test server: goods details, the order
 * form's checks and totals, the order-done screen, the my-orders list and logistics. Small helpers
 * read views, open popups and answer dialogs. placeOrder seeds a kept order form under
 * "ordercache" so an order can be placed with one tap, returning the started intent. Tests that
 * need shipped orders call the server's ship with the device uuid and then reopen a screen to see
 * the new state. setUp runs before each test so every screen's first request is answered.
 */
package com.alvelix.lke;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.util.RecordInfo;
import com.alvelix.lke.util.RegionManager;
import com.alvelix.lke.widget.WheelView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.alvelix.lke.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 to 17: goods, order, order done, my orders, logistics; the order form's and the orders' rules. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * Toast text shown when a payment attempt fails. The payment here always comes back unpaid, so
     * every pay action ends with this text.
     */
    private static final String PAY_FAILED = "支付失败,请重新支付";

    @Before
    public void setUp() {
        AppTestSupport.server();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The message of the dialog on screen, which is closed; "" when none is open. */
    private static String dialogText() {
        // The latest dialog is dismissed before it is read. The next validation then starts with
        // no dialog showing, and a passing check can be asserted as "".
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return "";
        }
        d.dismiss();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void answerDialog(String message, int button) {
        // The message is checked before the button is clicked, so a test cannot confirm the wrong
        // dialog by accident.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(button).performClick();
    }

    private static View popup(Activity a, int opener) {
        a.findViewById(opener).performClick();
        // The popup is looked up through the application's shadow, which tracks the most recent
        // PopupWindow shown by any screen.
        PopupWindow pop = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        return pop.getContentView();
    }

    /** Opens an option list (buy mode, payment, service) and taps its row. */
    private static void choose(Activity a, int opener, int row) {
        ((ViewGroup) popup(a, opener).findViewById(R.id.radiobox)).getChildAt(row).performClick();
    }

    private static OrderActivity openOrder(Intent intent) {
        OrderActivity o = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        // A non-empty total means the order request has answered and the form is filled. Tests
        // read prices only after this.
        assertTrue(waitFor(() -> text(o, R.id.totalpay).length() > 0));
        return o;
    }

    /** Places one Lke营养素 through the order screen with a kept form; returns the intent it starts. */
    private static Intent placeOrder(String buyMode, String pay) {
        // The JSON keeps a complete form: consignee, phone, address, region ids and names, and the
        // given buy mode and payment ids. The order screen then needs no typing and submits at
        // once.
        ProviderHelper.putValue(RuntimeEnvironment.getApplication(), "ordercache", "{\"consignee\":\"张三\","
                + "\"mobile\":\"13800000000\",\"address\":\"文三路1号\",\"provinceid\":\"2\",\"cityid\":\"201\","
                + "\"districtid\":\"2011\",\"province\":\"浙江省\",\"city\":\"杭州市\",\"district\":\"西湖区\",\"buymodeid\":\""
                + buyMode + "\",\"payid\":\"" + pay + "\",\"cusid\":\"1\",\"buymode_name\":\"b\",\"pay_name\":\"p\",\"cus_name\":\"c\"}");
        OrderActivity o = openOrder(new Intent().putExtra("goods_id", "1").putExtra("goods_specid", "101")
                .putExtra("goods_number", "1"));
        o.findViewById(R.id.orderbuybtn).performClick();
        // Peeking leaves the intent in place, so the following get returns the very intent that
        // was waited for.
        assertTrue(waitFor(() -> shadowOf(o).peekNextStartedActivity() != null));
        return shadowOf(o).getNextStartedActivity();
    }

    private static String order(Intent done) {
        return ((RecordInfo) done.getSerializableExtra("orderInfo")).getId();
    }

    private static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Drags a view up slowly by five eighths of its height from near its bottom, and lets go. */
    private static void dragUp(View v) {
        // The drag begins 20 pixels above the bottom of the view.
        float x = v.getWidth() / 2f, y = v.getHeight() - 20;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each of ten moves, 200 ms apart, raises the finger by a sixteenth of the height, and the
        // release is at ten sixteenths. For a height of 640, each step moves 40 pixels and the
        // lift comes 400 pixels above the start. The slow pace keeps it a drag rather than a
        // fling.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 200, MotionEvent.ACTION_MOVE, x, y - i * v.getHeight() / 16f, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - v.getHeight() * 10 / 16f, 0));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void goodsTabsSpecsQuantityDetailAndBuy() {
        GoodsActivity g = Robolectric.buildActivity(GoodsActivity.class, new Intent().putExtra("goods_id", "2")).setup().get();
        assertTrue(waitFor(() -> text(g, R.id.goods_name).equals("Lke绿色凝胶")));
        ViewGroup specs = g.findViewById(R.id.speclayout);
        ViewGroup dots = g.findViewById(R.id.pointgroup);
        // Goods 2 has three gallery pictures, one indicator dot each.
        assertEquals(3, dots.getChildCount());
        assertEquals("规格：", ((TextView) specs.getChildAt(0)).getText().toString());

        // The supplementary tab has a one-picture gallery and lists the supplementary goods.
        g.findViewById(R.id.supplegoods).performClick();
        assertTrue(waitFor(() -> text(g, R.id.goods_name).equals("排卵试纸(20条)")));
        assertEquals(1, dots.getChildCount());
        assertEquals("辅品：", ((TextView) specs.getChildAt(0)).getText().toString());
        // Index 0 of the spec row is its label, so index 2 is the second option after it.
        specs.getChildAt(2).performClick();
        assertTrue(waitFor(() -> text(g, R.id.goods_name).equals("电子基础体温计")));

        g.findViewById(R.id.green).performClick();
        assertTrue(waitFor(() -> text(g, R.id.goods_name).equals("Lke绿色凝胶")));
        specs.getChildAt(2).performClick();
        // The price and the saving belong to the spec picked by index 2.
        assertEquals("178.00", text(g, R.id.app_price));
        assertEquals("省50.00", text(g, R.id.mis_price));

        // Dragging up at the end of the upper panel brings the detail panel, tab row first, to the top.
        View detailPanel = g.findViewById(R.id.websv);
        dragUp(g.findViewById(R.id.svcontainer));
        // The detail panel has arrived once its top edge reaches 0.
        assertTrue(waitFor(() -> detailPanel.getTop() == 0));
        ViewGroup detailBox = g.findViewById(R.id.goods_webbox);
        // The detail web view is taken as the last child of its box.
        WebView detail = (WebView) detailBox.getChildAt(detailBox.getChildCount() - 1);
        assertTrue(shadowOf(detail).getLastLoadedUrl().endsWith("goods.php?id=2"));
        g.findViewById(R.id.goods_i).performClick();
        assertTrue(shown(g.getWindow().getDecorView(), R.id.goods_attrbox));
        // The attribute tab fills its box with seven child views for goods 2.
        assertEquals(7, ((ViewGroup) g.findViewById(R.id.goods_attrbox)).getChildCount());
        // 顶部 brings the upper panel back, and the panel's animation timer's thread is let go.
        g.findViewById(R.id.gotop).performClick();
        assertTrue(waitFor(() -> g.findViewById(R.id.goodspagesv).getTop() == 0));
        // The container's autoScroller is read by reflection. Once its timer field is null, the
        // animation thread has been released after the scroll back.
        Object scroller = ReflectionHelpers.getField(g.findViewById(R.id.svcontainer), "autoScroller");
        assertTrue(waitFor(() -> ReflectionHelpers.getField(scroller, "timer") == null));

        View picker = popup(g, R.id.goods_number_box);
        ((WheelView) picker.findViewById(R.id.selectview)).setCurrentItem(2);
        picker.findViewById(R.id.submit).performClick();
        assertEquals("3", text(g, R.id.goods_number_box));

        g.findViewById(R.id.helpcalllayout).performClick();
        // The chat page is started through the application context, so it is read from the
        // application's shadow, not the goods screen's.
        assertTrue(shadowOf(g.getApplication()).getNextStartedActivity().getStringExtra("loadurl").endsWith("chat.php"));
        g.findViewById(R.id.toorder).performClick();
        assertEquals(MyOrderActivity.class.getName(), started(shadowOf(g).getNextStartedActivity()));

        // The goods screen stores the region data, so the order request asks for none.
        assertTrue(waitFor(() -> RegionManager.getRegionVersion(g) > 0));
        g.findViewById(R.id.buybtn).performClick();
        Intent buy = shadowOf(g).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), started(buy));
        assertEquals("202", buy.getStringExtra("goods_specid"));
        OrderActivity o = openOrder(buy);
        // The total is the spec price times the picked quantity: 178.00 × 3 = 534.0.
        assertEquals("￥534.0", text(o, R.id.totalpay));
        // Submitting the area popup without turning any wheel takes the first province, city and
        // district of the stored data.
        popup(o, R.id.toselarea).findViewById(R.id.submit).performClick();
        assertEquals("广东省广州市天河区 〉", text(o, R.id.toselarea));
    }

    @Test
    public void areaPickerTakesAProvinceWithoutCities() {
        OrderActivity o = openOrder(new Intent().putExtra("goods_id", "1").putExtra("goods_specid", "101")
                .putExtra("goods_number", "1"));
        // Region data whose first province has no cities.
        ProviderHelper.putValue(o, "region_province", "3,台湾省|1,广东省");
        ProviderHelper.putValue(o, "region_city", "{\"3\":[],\"1\":[{\"id\":\"101\",\"name\":\"广州市\"}]}");
        ProviderHelper.putValue(o, "region_district", "{\"101\":[{\"id\":\"1011\",\"name\":\"天河区\"}]}");
        View area = popup(o, R.id.toselarea);
        area.findViewById(R.id.submit).performClick();
        // Province 3 has an empty city list, so only the province name is shown and no city or
        // district is added.
        assertEquals("台湾省 〉", text(o, R.id.toselarea));
        area = popup(o, R.id.toselarea);
        ((WheelView) area.findViewById(R.id.provinceview)).setCurrentItem(1);
        area.findViewById(R.id.submit).performClick();
        assertEquals("广东省广州市天河区 〉", text(o, R.id.toselarea));
    }

    @Test
    public void failedSwitchBetweenSupplementaryGoodsBuysTheShownOne() {
        GoodsActivity g = Robolectric.buildActivity(GoodsActivity.class, new Intent().putExtra("goods_id", "4")).setup().get();
        assertTrue(waitFor(() -> text(g, R.id.goods_name).equals("排卵试纸(20条)")));
        ViewGroup specs = g.findViewById(R.id.speclayout);
        // The server is gone while another supplementary goods is picked; the user confirms the message.
        AppTestSupport.stopServer();
        // The finally block restarts the server even if the dialog never appears, so the buy step
        // below still reaches it.
        try {
            specs.getChildAt(2).performClick();
            assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
            answerDialog("连接服务器失败,请重试", DialogInterface.BUTTON_POSITIVE);
        } finally {
            AppTestSupport.server();
        }
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // The failed switch keeps the goods on screen, and the buy intent carries that goods' id,
        // not the one tapped.
        assertEquals("排卵试纸(20条)", text(g, R.id.goods_name));
        g.findViewById(R.id.buybtn).performClick();
        assertEquals("11", shadowOf(g).getNextStartedActivity().getStringExtra("goods_id"));
    }

    @Test
    public void orderFormChecksTotalsCashOnDeliveryVoucherAndKeepsTheForm() {
        Intent buy = new Intent().putExtra("goods_id", "1").putExtra("goods_specid", "101")
                .putExtra("goods_number", "2").putExtra("comefrom", "GoodsActivity");
        OrderActivity o = openOrder(buy);
        View confirm = o.findViewById(R.id.confirmareabtn);
        // Two of spec 101 at 168 each make 336.0.
        assertEquals("￥336.0", text(o, R.id.totalpay));
        // The area checks run in order: consignee, phone, address, then region. Each press reports
        // only the first missing field.
        confirm.performClick();
        assertEquals("请填写收货人", dialogText());
        ((TextView) o.findViewById(R.id.consignee_box)).setText("张三");
        confirm.performClick();
        assertEquals("请填写收货人联系电话", dialogText());
        ((TextView) o.findViewById(R.id.mobile_box)).setText("13800000000");
        confirm.performClick();
        assertEquals("请填写详细地址", dialogText());
        ((TextView) o.findViewById(R.id.address_box)).setText("文三路1号");
        confirm.performClick();
        assertEquals("请选择所在地区", dialogText());
        // The address summary box stays hidden until the area form passes.
        assertFalse(shown(o.getWindow().getDecorView(), R.id.cartareabox));

        // The area wheels come from the region data the order request brought.
        View area = popup(o, R.id.toselarea);
        ((WheelView) area.findViewById(R.id.provinceview)).setCurrentItem(1);
        ((WheelView) area.findViewById(R.id.cityview)).setCurrentItem(1);
        ((WheelView) area.findViewById(R.id.districtview)).setCurrentItem(1);
        area.findViewById(R.id.submit).performClick();
        confirm.performClick();
        assertEquals("", dialogText());
        assertEquals("收货地址:浙江省宁波市鄞州区文三路1号", text(o, R.id.address_area));

        View submit = o.findViewById(R.id.orderbuybtn);
        submit.performClick();
        assertEquals("请选择订购方式", dialogText());
        choose(o, R.id.toselbuymode, 1);
        // Buy mode 1 adds 15 of shipping, so the total becomes 336 + 15 = 351.0.
        assertEquals("运费:15.0元，合计:", text(o, R.id.buyorder_cost));
        assertEquals("￥351.0", text(o, R.id.totalpay));
        submit.performClick();
        assertEquals("请选择支付方式", dialogText());
        choose(o, R.id.toselpay, 1);
        submit.performClick();
        assertEquals("请选择售后客服", dialogText());
        choose(o, R.id.toselcus, 0);

        // Cash on delivery with a buy mode that does not allow it.
        choose(o, R.id.toselbuymode, 0);
        assertEquals("￥336.0", text(o, R.id.totalpay));
        submit.performClick();
        assertEquals("选择的订购方式不支持货到付款", dialogText());

        choose(o, R.id.toselbuymode, 1);
        choose(o, R.id.toselpay, 0);
        ((TextView) o.findViewById(R.id.bonus_box)).setText("LK");
        submit.performClick();
        assertEquals("填写 超值送代金券 不正确", dialogText());
        ((TextView) o.findViewById(R.id.bonus_box)).setText("LKE888");
        submit.performClick();
        assertTrue(waitFor(() -> shadowOf(o).peekNextStartedActivity() != null));
        Intent done = shadowOf(o).getNextStartedActivity();
        assertEquals(OrderDoneActivity.class.getName(), started(done));
        RecordInfo placed = (RecordInfo) done.getSerializableExtra("orderInfo");
        // "1" marks the placed order as payable, so the done screen can start paying.
        assertEquals("1", placed.getCanPay());
        // The Alipay payment is for goods 336 + shipping 15 - voucher 10.
        assertTrue(placed.getAlipayPayInfo(), placed.getAlipayPayInfo().contains("total_fee=\"341.00\""));

        // A new order screen starts from the kept form.
        OrderActivity again = openOrder(buy);
        assertEquals("￥351.0", text(again, R.id.totalpay));
        // The reopened screen restores the kept form, including buy mode 1's total and the chosen
        // payment.
        assertTrue(shown(again.getWindow().getDecorView(), R.id.cartareabox));
        assertEquals("支付宝 〉", text(again, R.id.toselpay));
        again.findViewById(R.id.tomodifyaddress).performClick();
        assertEquals("修改地址", text(again, R.id.bartitle));
        again.onBackPressed();
        assertEquals("确认订单", text(again, R.id.bartitle));
        // With "comefrom" set to the goods screen, leaving the form starts the goods screen again.
        again.onBackPressed();
        assertEquals(GoodsActivity.class.getName(), started(shadowOf(again).getNextStartedActivity()));
    }

    @Test
    public void orderDonePaysThroughAlipayAndLeaves() {
        OrderDoneActivity d = Robolectric.buildActivity(OrderDoneActivity.class, placeOrder("1", "5")).setup().get();
        // An unpaid Alipay order starts paying at once; the stand-in answers unpaid.
        assertTrue(waitFor(() -> PAY_FAILED.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(shown(d.getWindow().getDecorView(), R.id.btnpay));
        // The toast record is cleared so the wait below sees a new failure from the pay button,
        // not the first one.
        ShadowToast.reset();
        d.findViewById(R.id.btnpay).performClick();
        assertTrue(waitFor(() -> PAY_FAILED.equals(ShadowToast.getTextOfLatestToast())));
        d.onBackPressed();
        // Pressing back here does not finish the done screen.
        assertFalse(d.isFinishing());

        d.findViewById(R.id.callcus).performClick();
        assertTrue(shadowOf(d.getApplication()).getNextStartedActivity().getStringExtra("loadurl").endsWith("chat.php"));
        d.findViewById(R.id.backindex).performClick();
        assertEquals(MainActivityPager.class.getName(), started(shadowOf(d).getNextStartedActivity()));
        d.findViewById(R.id.myorder).performClick();
        assertEquals(MyOrderActivity.class.getName(), started(shadowOf(d).getNextStartedActivity()));
    }

    private static PullToRefreshListView openMyOrders(int rows) {
        MyOrderActivity m = Robolectric.buildActivity(MyOrderActivity.class, new Intent()).setup().get();
        PullToRefreshListView pull = (PullToRefreshListView) m.findViewById(R.id.pull_refresh_list);
        // Waiting on the row count confirms the first page has loaded before rows are read.
        assertTrue(waitFor(() -> count(pull.getRefreshableView()) == rows));
        return pull;
    }

    private static int count(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int position) {
        // An adapter position is converted to a visible child index. With one header and the first
        // visible position at 0, position 1 is child 2.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private static String status(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.status_name_box)).getText().toString();
    }

    /** The action buttons a row shows, in layout order. */
    private static String buttons(ListView list, int position) {
        // Visible buttons are named in a fixed layout order and joined by single spaces. For
        // example, a row showing cancel and pay gives "cancel pay".
        String shown = "";
        int[] ids = {R.id.cancelbtn, R.id.paybtn, R.id.shipbtn, R.id.logisticsbtn, R.id.twicebuybtn};
        String[] names = {"cancel", "pay", "receive", "logistics", "again"};
        for (int i = 0; i < ids.length; i++) {
            shown += shown(row(list, position), ids[i]) ? names[i] + " " : "";
        }
        return shown.trim();
    }

    @Test
    public void myOrdersCancelPayReceiveAndBuyAgainByState() {
        // The order with buy mode 2 and payment 1 is kept for the ship step. It lists second
        // because the newer order, with payment 5, lists first.
        String cod = order(placeOrder("2", "1"));
        placeOrder("1", "5");
        ListView list = openMyOrders(2).getRefreshableView();
        // An unpaid order offers cancel and pay, while one waiting to ship offers only cancel.
        assertEquals("待付款", status(list, 0));
        assertEquals("cancel pay", buttons(list, 0));
        assertEquals("待发货", status(list, 1));
        assertEquals("cancel", buttons(list, 1));

        row(list, 0).findViewById(R.id.paybtn).performClick();
        assertTrue(waitFor(() -> PAY_FAILED.equals(ShadowToast.getTextOfLatestToast())));

        row(list, 0).findViewById(R.id.cancelbtn).performClick();
        // The negative button keeps the order, so its status is unchanged.
        answerDialog("确认要取消订单吗?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("待付款", status(list, 0));
        row(list, 0).findViewById(R.id.cancelbtn).performClick();
        answerDialog("确认要取消订单吗?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> status(list, 0).equals("已取消")));
        assertEquals("again", buttons(list, 0));

        // The server marks the order as shipped. A fresh list is then opened, since the open one
        // does not reload by itself.
        assertTrue(AppTestSupport.server().ship(ApplicationController.getInstance().getUuid(), cod));
        ListView shipped = openMyOrders(2).getRefreshableView();
        assertEquals("已发货", status(shipped, 1));
        assertEquals("receive logistics", buttons(shipped, 1));
        row(shipped, 1).findViewById(R.id.shipbtn).performClick();
        answerDialog("确认收到货了吗?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> status(shipped, 1).equals("已完成")));
        assertEquals("logistics again", buttons(shipped, 1));

        // The list's context is the second my-orders screen, whose shadow records the intents its
        // rows start.
        Activity m2 = (Activity) shipped.getContext();
        row(shipped, 1).findViewById(R.id.logisticsbtn).performClick();
        Intent logistics = shadowOf(m2).getNextStartedActivity();
        assertEquals(LogisticsActivity.class.getName(), started(logistics));
        assertEquals(cod, logistics.getStringExtra("order_id"));
        row(shipped, 1).findViewById(R.id.twicebuybtn).performClick();
        Intent again = shadowOf(m2).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), started(again));
        // Buying again opens an order for one unit: 168.0.
        assertEquals("￥168.0", text(openOrder(again), R.id.totalpay));
    }

    @Test
    public void myOrdersLoadTheNextPageOnPull() {
        // Eleven orders fill one page of ten and one more.
        for (int i = 0; i < 11; i++) {
            placeOrder("2", "1");
        }
        PullToRefreshListView pull = openMyOrders(10);
        ResourceListTest.pullUp(pull);
        assertTrue(waitFor(() -> count(pull.getRefreshableView()) == 11 && !pull.isRefreshing()));
        ResourceListTest.pullUp(pull);
        assertTrue(waitFor(() -> "没有更多了".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void logisticsShowsTheShippedOrdersLinesNewestFirst() {
        String id = order(placeOrder("2", "1"));
        Intent intent = new Intent().putExtra("order_id", id);
        LogisticsActivity waiting = Robolectric.buildActivity(LogisticsActivity.class, intent).setup().get();
        // Before shipping, the info box is hidden and an error line explains there is no logistics
        // yet.
        assertTrue(waitFor(() -> !shown(waiting.getWindow().getDecorView(), R.id.logisticsinfo)));
        assertEquals("该订单还没有物流信息", text(waiting, R.id.loaderr));

        assertTrue(AppTestSupport.server().ship(ApplicationController.getInstance().getUuid(), id));
        LogisticsActivity l = Robolectric.buildActivity(LogisticsActivity.class, intent).setup().get();
        ViewGroup lines = l.findViewById(R.id.logisticslist);
        // After shipping, two lines are listed. Index 0 holds the later entry, so the newest comes
        // first.
        assertTrue(waitFor(() -> lines.getChildCount() == 2));
        assertEquals("顺丰货到付款", text(l, R.id.bm_name_box));
        assertTrue(text(l, R.id.shippinfo).startsWith("快递公司：顺丰速运\n运单编号：SF"));
        assertEquals("顺丰速运已揽件，正发往转运中心", ((TextView) lines.getChildAt(0).findViewById(R.id.remark)).getText().toString());
        assertEquals("卖家已发货", ((TextView) lines.getChildAt(1).findViewById(R.id.remark)).getText().toString());

        // Without an order_id the logistics screen finishes right after setup.
        assertTrue(Robolectric.buildActivity(LogisticsActivity.class, new Intent()).setup().get().isFinishing());
    }
}
