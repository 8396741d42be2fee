/*
 * Collects delivery details and choices for an order, then submits it. The items come either from
 * a single product given in the launching intent or from a ready cart string. onCreate checks the
 * intent and calls initViews, which binds the views and starts requestOrderData. That request's
 * callback hands the server reply to parseOrderData, which fills the option lists and the goods
 * rows, restores the cached form through restoreOrderCache, and computes the totals. User edits
 * flow through ClickHandler into the shared String fields, which saveOrderCache persists and
 * submitOrder validates and sends. Two flags steer the screen: addressgood gates submission, and
 * changingarea switches the address edit mode on and off.
 */
package com.alvelix.lke;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.alvelix.lke.network.ApiService;
import com.alvelix.lke.util.Area;
import com.alvelix.lke.util.DialogUtils;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.util.RecordInfo;
import com.alvelix.lke.util.RegionManager;
import com.alvelix.lke.util.RequestHelper;
import com.alvelix.lke.util.StatusBarUtil;
import com.alvelix.lke.controlview.CartGoodsView;
import com.alvelix.lke.controlview.AreaPickerPopup;
import com.alvelix.lke.controlview.OptionPopup;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the whole order form as plain fields on the activity, so every handler, popup listener and
 * network callback reads and writes the same state.
 */
public class OrderActivity extends AppCompatActivity
{
    /**
     * Used only to close the soft keyboard before a bottom popup opens, so the popup is not
     * covered.
     */
    private InputMethodManager imm;
    /**
     * These three start as "0" but are replaced by the intent extras in onCreate, so they can
     * become null when an extra is absent.
     */
    private String goods_id = "0";
    private String goods_specid = "0";
    private String goods_number = "0";
    /**
     * The URL-encoded cart payload. It is either taken as-is from the intent or built by
     * requestOrderData, and the same string is sent again as Jsonencode when the order is
     * submitted.
     */
    private String cartjson = "";
    private ScrollView downorderpage;
    private TextView bartitle;

    private LinearLayout cartgoodsbox;
    private LinearLayout cartaddressbox;
    private EditText consignee_box;
    private EditText mobile_box;
    private TextView toselarea;
    private TextView confirmareabtn;
    private TextView confirmareabtn2;
    private EditText address_box;
    private LinearLayout cartareabox;
    private TextView consignee_box2;
    private TextView mobile_box2;
    private TextView address_area;
    private TextView tomodifyaddress;
    private LinearLayout cartotherbox;
    private LinearLayout addressline;//地址标题线
    private LinearLayout addressline2;//地址标题横线
    private RelativeLayout bonuslayout;
    private TextView bonus_word;
    private EditText bonus_box;
    private TextView clearbonus;
    private LinearLayout buyorder_bottom;
    private TextView buyorder_cost;
    private TextView totalpay;
    private TextView toselbuymode;
    private TextView toselpay;
    private TextView orderbuybtn;
    private TextView toselcus;
    private AreaPickerPopup areaPopup;
    private OptionPopup buyModePopup;
    private OptionPopup payPopup;
    private OptionPopup cusPopup;
    private ApiService orderApi;

    /**
     * Filled by parseOrderData from the server reply. Fee calculation, COD checks, option popups
     * and cache restore all loop over these arrays, so they must be loaded before any of those
     * run.
     */
    private JSONArray buymode_list;
    private JSONArray pay_list;
    private JSONArray cus_list;
    /**
     * Working copies of the form. Ids go to the server, and the matching names are only for
     * display and for the cache.
     */
    private String consignee = "";
    private String mobile = "";
    private String provinceid = "";
    private String cityid = "";
    private String districtid = "";
    private String province = "";
    private String city = "";
    private String district = "";
    private String address = "";
    private String buymodeid = "";
    private String payid = "";
    private String cusid = "";
    private String buymode_name = "";
    private String pay_name = "";
    private String cus_name = "";

    private String comefrom;//来源页面
    //货物小计、合计、邮费
    private double goods_cost = 0.0;
    private double shipping_cost = 0.0;
    private double all_cost = 0.0;
    //是否已确认过地址
    private boolean addressgood = false;
    //是否正在编辑地址
    private boolean changingarea = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Tints the status bar with the same pink used for the toolbar theme of this screen.
        StatusBarUtil.setStatusBarColor(this,Color.rgb(0xff,0x87,0x9a));

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        toolbar.setNavigationIcon(R.mipmap.top_fanhui);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        //获取intent参数
        Intent intent = getIntent();
        comefrom = intent.getStringExtra("comefrom");//来源页面
        goods_id = intent.getStringExtra("goods_id");
        goods_specid = intent.getStringExtra("goods_specid");
        goods_number = intent.getStringExtra("goods_number");
        // Stays true unless all three extras are integer strings whose values pass the range check
        // below; in that case the cart string extra is used instead.
        boolean nogoodsinfo = true;
        if (goods_id!=null && RequestHelper.isInteger(goods_id))
        {
            if (goods_specid!=null && RequestHelper.isInteger(goods_specid))
            {
                if (goods_number!=null && RequestHelper.isInteger(goods_number))
                {
                    // isInteger may accept digit strings too large for int, and then
                    // Integer.valueOf throws; the empty catch keeps nogoodsinfo true in that case.
                    // For example, "99999999999" as goods_number falls through to the cart path.
                    try
                    {
                        Integer goods_iid = Integer.valueOf(goods_id);
                        Integer goods_isp = Integer.valueOf(goods_specid);
                        Integer goods_ins = Integer.valueOf(goods_number);

                        // The quantity must be between 1 and 10, and either the spec id must be
                        // positive or the goods id above 3. Example: id 2, spec 0, count 1 fails
                        // because 2 > 3 is false and spec is 0.
                        if ((goods_isp>0 || goods_iid>3) && (goods_ins>0&&goods_ins<=10))
                        {
                            nogoodsinfo = false;
                        }
                    }catch (Exception e){}
                }
            }
        }
        if (nogoodsinfo)
        {
            String cartjsonExtra = intent.getStringExtra("cartjson");
            if (cartjsonExtra!=null && !cartjsonExtra.equals(""))
            {
                cartjson = cartjsonExtra;
                initViews();
            }
            else
            {
                // Reached before initViews, so no views are bound yet. This is fine here because
                // changingarea is false and onBackPressed then only starts an activity or
                // finishes.
                onBackPressed();
            }
        }
        else
        {
            initViews();
        }
    }

    /**
     * Binds every view the other methods touch and attaches a ClickHandler to each clickable one.
     * It must finish before requestOrderData, whose callback writes into these views.
     */
    private void initViews()
    {
        orderApi = new ApiService();
        downorderpage = findViewById(R.id.downorderpage);
        bartitle = findViewById(R.id.bartitle);

        addressline = findViewById(R.id.addressline);
        addressline2 = findViewById(R.id.addressline2);
        cartgoodsbox= findViewById(R.id.cartgoodsbox);
        cartaddressbox = findViewById(R.id.cartaddressbox);
        consignee_box= findViewById(R.id.consignee_box);
        mobile_box = findViewById(R.id.mobile_box);
        // Numeric keypad for the phone box. The value is still validated as text in
        // confirmAddress.
        mobile_box.setInputType(InputType.TYPE_CLASS_NUMBER);
        toselarea = findViewById(R.id.toselarea);
        toselarea.setOnClickListener(new ClickHandler());
        confirmareabtn = findViewById(R.id.confirmareabtn);
        confirmareabtn.setOnClickListener(new ClickHandler());
        confirmareabtn2 = findViewById(R.id.confirmareabtn2);
        confirmareabtn2.setOnClickListener(new ClickHandler());
        address_box= findViewById(R.id.address_box);
        cartareabox= findViewById(R.id.cartareabox);
        consignee_box2 = findViewById(R.id.consignee_box2);
        mobile_box2= findViewById(R.id.mobile_box2);
        address_area = findViewById(R.id.address_area);
        tomodifyaddress = findViewById(R.id.tomodifyaddress);
        tomodifyaddress.setOnClickListener(new ClickHandler());

        cartotherbox = findViewById(R.id.cartotherbox);
        toselbuymode = findViewById(R.id.toselbuymode);
        toselbuymode.setOnClickListener(new ClickHandler());
        toselpay = findViewById(R.id.toselpay);
        toselpay.setOnClickListener(new ClickHandler());
        toselcus = findViewById(R.id.toselcus);
        toselcus.setOnClickListener(new ClickHandler());

        bonuslayout = findViewById(R.id.bonuslayout);;
        bonus_word = findViewById(R.id.bonus_word);
        bonus_box= findViewById(R.id.bonus_box);
        clearbonus= findViewById(R.id.clearbonus);
        clearbonus.setOnClickListener(new ClickHandler());
        buyorder_bottom= findViewById(R.id.buyorder_bottom);
        buyorder_cost= findViewById(R.id.buyorder_cost);
        totalpay= findViewById(R.id.totalpay);
        orderbuybtn= findViewById(R.id.orderbuybtn);
        orderbuybtn.setOnClickListener(new ClickHandler());

        // Called last so that the reply cannot arrive before the views it fills are bound.
        this.requestOrderData();
    }

    /**
     * Reads the three text boxes and checks them in a fixed order, showing only the first problem
     * found. On success it copies the values into the summary view, marks the address as
     * confirmed, leaves edit mode if active and saves the cache.
     */
    private void confirmAddress()
    {
        consignee = consignee_box.getText().toString().trim();
        mobile = mobile_box.getText().toString().trim();
        address = address_box.getText().toString().trim();
        if (consignee.equals("")) {
            DialogUtils.showMessage(this, "请填写收货人");
        } else if (!RequestHelper.isSafeText(consignee)) {
            DialogUtils.showMessage(this, "填写的收货人不能含有“><'\"”");
        } else if (mobile.equals("")) {
            DialogUtils.showMessage(this, "请填写收货人联系电话");
        } else if (!RequestHelper.isSafeText(mobile)) {
            DialogUtils.showMessage(this, "填写的联系电话不能含有“><'\"”");
        } else if (address.equals("")) {
            DialogUtils.showMessage(this, "请填写详细地址");
        } else if (!RequestHelper.isSafeText(address)) {
            DialogUtils.showMessage(this, "填写的详细地址不能含有“><'\"”");
        } else if (provinceid.equals("")||provinceid.equals("0")||province.equals("")||cityid.equals("")||cityid.equals("0")||city.equals("")||districtid.equals("")) {
            DialogUtils.showMessage(this, "请选择所在地区");
        } else {
            address_area.setText("收货地址:" + province + city + district + address);
            consignee_box2.setText(consignee);
            mobile_box2.setText(mobile);
            addressgood = true;
            cartareabox.setVisibility(View.VISIBLE);
            cartaddressbox.setVisibility(View.GONE);
            // Only in edit mode were the goods, options and bottom bar hidden by the
            // tomodifyaddress click. This block undoes exactly that set of changes and swaps the
            // two confirm buttons back.
            if (changingarea) {
                cartgoodsbox.setVisibility(View.VISIBLE);
                cartotherbox.setVisibility(View.VISIBLE);
                buyorder_bottom.setVisibility(View.VISIBLE);

                addressline.setVisibility(View.VISIBLE);
                addressline2.setVisibility(View.VISIBLE);
                confirmareabtn.setVisibility(View.VISIBLE);
                confirmareabtn2.setVisibility(View.GONE);
                bartitle.setText("确认订单");
                changingarea = false;
            }
            // Saves after every confirmed address so the next order screen can skip re-entry
            // through restoreOrderCache.
            saveOrderCache();
        }
    }

    /*
    返回键被按下
    */
    @Override
    public void onBackPressed() {
        // Leaving edit mode by Back restores the layout but does not re-read the boxes. The
        // confirmed fields and the summary keep their earlier values, and any unconfirmed typing
        // stays only in the text boxes.
        if (changingarea) {
            cartgoodsbox.setVisibility(View.VISIBLE);
            cartotherbox.setVisibility(View.VISIBLE);
            buyorder_bottom.setVisibility(View.VISIBLE);
            cartareabox.setVisibility(View.VISIBLE);

            addressline.setVisibility(View.VISIBLE);
            addressline2.setVisibility(View.VISIBLE);
            cartaddressbox.setVisibility(View.GONE);
            confirmareabtn.setVisibility(View.VISIBLE);
            confirmareabtn2.setVisibility(View.GONE);
            bartitle.setText("确认订单");
            changingarea = false;
        }
        else {
            // When launched from GoodsActivity, it goes back to that screen with CLEAR_TOP so the
            // order screen is not left on the stack. goods_id is forwarded only when it is exactly
            // "2" or "3".
            if (comefrom != null && comefrom.equals("GoodsActivity"))
            {
                Intent intent = new Intent();
                if (this.goods_id!=null && (this.goods_id.equals("2")||this.goods_id.equals("3"))) {
                    intent.putExtra("goods_id", this.goods_id);
                }
                intent.setClass(this, GoodsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清除子链接,退出当前
                startActivity(intent);
                finish();
            }
            else
            {
                finish();
            }
        }
    }

    /*
    Http获取相关数据
    */
    private void requestOrderData()
    {
        // In the single-product path, wraps the three intent values as one cart item under "cart",
        // serialises it and URL-encodes it. For example, the braces of the JSON become %7B and
        // %7D. Any JSON or encoding failure leaves cartjson empty.
        if (cartjson==null || cartjson.equals("")) {
            JSONObject jsonobject = new JSONObject();
            JSONArray cartArray = new JSONArray();
            try
            {
                JSONObject cartItem = new JSONObject();
                cartItem.put("goods_id", goods_id);
                cartItem.put("goods_number", goods_number);
                cartItem.put("spec_id", goods_specid);
                cartArray.put(cartItem);
                jsonobject.put("cart", cartArray);
                cartjson = jsonobject.toString();//编码一次
                try {
                    cartjson = URLEncoder.encode(new String(cartjson.getBytes(), "UTF-8"), "UTF-8");
                } catch (Exception e) {
                    cartjson = "";
                }
            }
            catch (JSONException e) {
                cartjson = "";
            }
        }
        // An empty payload means nothing can be requested. The user confirms the error and is sent
        // back.
        if (cartjson.equals("")) {
            DialogUtils.showConfirm(this, "JSONObject ERR", new DialogUtils.ConfirmCallback() {
                @Override
                public void onConfirm(String action, String... params) {
                    onBackPressed();
                }
            });
        } else {
            ApplicationController.getInstance().showLoadingDialog(this, null);
            // The cached region version goes with the request, and parseOrderData saves
            // GetRegionAll_data only when the reply includes it.
            int cacheRegionVersion = RegionManager.getRegionVersion(this);
            orderApi.mergeGetAction(this, cartjson, cacheRegionVersion, new ApiService.ApiCallback() {
                @Override
                public void onResult(boolean success, String message, JSONObject response) {
                    // The loading dialog is closed first so that either outcome's dialog is
                    // visible.
                    ApplicationController.getInstance().dismissProgress();
                    if (success)
                    {
                        try
                        {
                            // A reply can arrive as a transport success yet carry Result false. In
                            // that case its MessageString replaces the message. A JSONException
                            // keeps whatever message came from the transport, and an empty one
                            // falls back to the generic text below.
                            if (response.getBoolean("Result"))
                            {
                                if(!parseOrderData(response))
                                {
                                    success = false;
                                    message = "订单数据处理失败";
                                }
                            }
                            else
                            {
                                success = false;
                                message = response.getString("MessageString");
                            }
                        } catch (JSONException e) {
                            success = false;
                        }
                    }
                    if (!success)
                    {
                        // Every failure ends in a confirm dialog that goes back, so the form is
                        // never shown half-loaded.
                        DialogUtils.showConfirm(OrderActivity.this, (message==null||message.equals(""))?"获取数据失败":message, new DialogUtils.ConfirmCallback() {
                            @Override
                            public void onConfirm(String action, String... params) {
                                onBackPressed();
                            }
                        });
                    }
                }
            });
        }
    }

    /*
    处理返回的订单数据
    */
    private boolean parseOrderData(JSONObject response)
    {
        // Any required key missing makes getJSONArray or getJSONObject throw, and the method
        // returns false. The three option arrays and GetCartData_data.cart_goods are required.
        // Rows added before the failure stay in cartgoodsbox.
        try
        {
            if (response.has("GetRegionAll_data"))
            {
                RegionManager.saveRegion(this, response, "GetRegionAll_data");
            }
            buymode_list = response.getJSONArray("GetBuyModeList_data");//购买方式
            pay_list = response.getJSONArray("GetPayList_data");//支付方式
            cus_list = response.getJSONArray("GetCustomerServiceList_data");//客服
            try
            {
                // A missing or non-numeric goods_amount only zeroes the goods total and does not
                // fail the load.
                goods_cost = Double.valueOf(response.getJSONObject("GetCartData_data").getString("goods_amount"));//商品总额
            } catch (Exception e) {
                goods_cost = 0.0;
            }
            ImageLoader mImageLoader = ApplicationController.getInstance().getImageLoader();
            JSONArray cart_goods = response.getJSONObject("GetCartData_data").getJSONArray("cart_goods");//购物车商品数组
            for (int i = 0; i < cart_goods.length(); i++) {
                addCartGoods(cart_goods.getJSONObject(i), mImageLoader, i);
            }
            // The bonus box is shown only when the reply has ShowBonus. Each of its three strings
            // overrides the label, the hint or the prefilled number only when non-empty.
            if (response.has("ShowBonus"))
            {
                String bonus_word = response.getJSONObject("ShowBonus").getString("word");//超值送代金券名字
                String hint_word = response.getJSONObject("ShowBonus").getString("hintword");//请输入超值送代金券号码
                String bonus_sn = response.getJSONObject("ShowBonus").getString("bonus_sn");//提交代金券
                bonuslayout.setVisibility(View.VISIBLE);
                if (bonus_word!=null && !bonus_word.equals(""))
                {
                    this.bonus_word.setText(bonus_word);
                }
                if (hint_word!=null && !hint_word.equals(""))
                {
                    this.bonus_box.setHint(hint_word);
                }
                if (bonus_sn!=null && !bonus_sn.equals(""))
                {
                    this.bonus_box.setText(bonus_sn);
                }
            }
            // Restore must follow the list loading, because it checks cached ids against those
            // lists. The fee must come after restore, which sets buymodeid, and the total must
            // come after the fee, because it adds shipping_cost.
            downorderpage.setVisibility(View.VISIBLE);
            buyorder_bottom.setVisibility(View.VISIBLE);
            restoreOrderCache();
            calcShippingFee();
            refreshTotal();
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /*
    添加会员的购物车商品
    */
    private void addCartGoods(JSONObject item, ImageLoader mImageLoader, int index) {
        // Items after the first get a 1-pixel divider placed before them, so N items produce N-1
        // dividers.
        final CartGoodsView cartgoodsview = new CartGoodsView(this, item, mImageLoader);
        if (index > 0) {
            View divider = new View(this);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundColor(Color.rgb(0xef, 0xeb, 0xec));
            cartgoodsbox.addView(divider);
        }
        cartgoodsbox.addView(cartgoodsview);
    }

    /*
    获取用户生成订单过程缓存
    */
    private void restoreOrderCache()
    {
        // A cache that is null, 10 characters or shorter, or not wrapped in braces is treated as
        // absent. The address editor is then shown and no field is changed.
        String cachedata = ProviderHelper.getValue(this, "ordercache");
        if (cachedata==null || cachedata.length()<=10 || !cachedata.startsWith("{") || !cachedata.endsWith("}"))
        {
            cartaddressbox.setVisibility(View.VISIBLE);
            cartareabox.setVisibility(View.GONE);
            return;
        }
        try
        {
            JSONObject cache = new JSONObject(cachedata);
            if (cache.has("consignee"))
            {
                // JSONObject.getString does not return null for a present key, so these null tests
                // always pass after the has check.
                consignee = cache.getString("consignee")!=null?cache.getString("consignee"):"";
                consignee_box.setText(consignee);
                consignee_box2.setText(consignee);
            }
            if (cache.has("mobile"))
            {
                mobile = cache.getString("mobile")!=null?cache.getString("mobile"):"";
                mobile_box.setText(mobile);
                mobile_box2.setText(mobile);
            }

            // The address is restored only as a complete set of six region values plus the street
            // address. The district name alone may be empty, and a partial set leaves all seven
            // fields untouched.
            if (cache.has("provinceid")
                    && cache.has("cityid")
                    && cache.has("districtid")
                    && cache.has("province")
                    && cache.has("city")
                    && cache.has("district")
                    && cache.getString("provinceid")!=null
                    && cache.getString("cityid")!=null
                    && cache.getString("districtid")!=null
                    && cache.getString("province")!=null
                    && cache.getString("city")!=null
                    && cache.getString("district")!=null
                    && !cache.getString("provinceid").equals("")
                    && !cache.getString("cityid").equals("")
                    && !cache.getString("districtid").equals("")
                    && !cache.getString("province").equals("")
                    && !cache.getString("city").equals("")
                    && cache.has("address")
                    && cache.getString("address")!=null
                    && !cache.getString("address").equals(""))
            {
                provinceid = cache.getString("provinceid");
                cityid = cache.getString("cityid");
                districtid = cache.getString("districtid");
                province = cache.getString("province");
                city = cache.getString("city");
                district = cache.getString("district");
                address = cache.getString("address");
                address_area.setText("收货地址:" + province + city + district + address);
                address_box.setText(address);
                toselarea.setText(province + city + district + " 〉");
                toselarea.setTextColor(Color.rgb(0xfd, 0x8e, 0xa1));
            }

            // The summary view replaces the editor only when name, phone, province, city, district
            // id and address are all non-empty. Only this path sets addressgood without a confirm
            // press.
            if (consignee.equals("") || mobile.equals("") || province.equals("") || city.equals("") || districtid.equals("") || address.equals("")) {
                cartaddressbox.setVisibility(View.VISIBLE);
                cartareabox.setVisibility(View.GONE);
            }
            else
            {
                cartaddressbox.setVisibility(View.GONE);
                cartareabox.setVisibility(View.VISIBLE);
                addressgood = true;
            }

            if (cache.has("buymodeid")
                    && cache.getString("buymodeid") != null
                    && !cache.getString("buymodeid").equals("")
                    && cache.has("buymode_name")
                    && cache.getString("buymode_name") != null
                    && !cache.getString("buymode_name").equals("")) {
                // A cached option is applied only if its id still exists in the list just loaded
                // from the server. The cached name, not the server name, is what ends up shown and
                // stored.
                if (this.selectOption("buymode", cache.getString("buymodeid"), true)) {
                    buymodeid = cache.getString("buymodeid");
                    buymode_name = cache.getString("buymode_name");
                    toselbuymode.setText(buymode_name + " 〉");
                    toselbuymode.setTextColor(Color.rgb(0x57, 0x57, 0x57));
                }
            }
            if (cache.has("payid")
                    && cache.getString("payid") != null
                    && !cache.getString("payid").equals("")
                    && cache.has("pay_name")
                    && cache.getString("pay_name") != null
                    && !cache.getString("pay_name").equals("")) {
                if (this.selectOption("pay", cache.getString("payid"), true)) {
                    payid = cache.getString("payid");
                    pay_name = cache.getString("pay_name");
                    toselpay.setText(pay_name + " 〉");
                    toselpay.setTextColor(Color.rgb(0x57, 0x57, 0x57));
                }
            }
            if (cache.has("cusid")
                    && cache.getString("cusid") != null
                    && !cache.getString("cusid").equals("")
                    && cache.has("cus_name")
                    && cache.getString("cus_name") != null
                    && !cache.getString("cus_name").equals("")) {
                if (this.selectOption("cus", cache.getString("cusid"), true)) {
                    cusid = cache.getString("cusid");
                    cus_name = cache.getString("cus_name");
                    toselcus.setText(cus_name + " 〉");
                    toselcus.setTextColor(Color.rgb(0x57, 0x57, 0x57));
                }
            }
        } catch (JSONException e) {
            Log.e("ORDERLOG", "getOrderCacheData err");
        }
    }
    /*
    保存用户生成订单过程缓存
    */
    private void saveOrderCache()
    {
        JSONObject cache = new JSONObject();
        try {
            cache.put("consignee", consignee);
            cache.put("mobile", mobile);
            cache.put("address", address);
            cache.put("provinceid", provinceid);
            cache.put("cityid", cityid);
            cache.put("districtid", districtid);
            cache.put("province", province);
            cache.put("city", city);
            cache.put("district", district);
            cache.put("buymodeid", buymodeid);
            cache.put("payid", payid);
            cache.put("cusid", cusid);
            cache.put("buymode_name", buymode_name);
            cache.put("pay_name", pay_name);
            cache.put("cus_name", cus_name);

            ProviderHelper.putValue(this, "ordercache", cache.toString());
        } catch (JSONException e) {
            Log.e("ORDERLOG", "saveOrderCacheData err");
        }
    }

    /*
    是否支持货到付款
    */
    private boolean checkCodSupport()
    {
        boolean buyModeCod = true;
        for (int i=0;i<buymode_list.length();i++)
        {
            try {
                JSONObject item = buymode_list.getJSONObject(i);
                if (item.getString("bm_id").equals(buymodeid)) {
                    buyModeCod = item.getString("support_cod").equals("1");
                    break;
                }
            } catch (JSONException e) {}
        }
        boolean payCod = true;
        for (int i=0;i<pay_list.length();i++)
        {
            try {
                JSONObject item = pay_list.getJSONObject(i);
                if (item.getString("pay_id").equals(payid)) {
                    payCod = item.getString("is_cod").equals("1");
                    break;
                }
            } catch (JSONException e) {}
        }
        // Example: support_cod "0" with is_cod "1" gives payCod true and buyModeCod false, so
        // !true || false is false and submitOrder shows the COD message.
        return !payCod||buyModeCod;
    }

    /*
    更新合计
    */
    private void refreshTotal() {
        // Example: goods 99.0 plus shipping 10.0 shows "运费:10.0元，合计:" and "￥109.0". With zero
        // shipping only "合计:" is shown before the total.
        all_cost = goods_cost + shipping_cost;
        if (shipping_cost>0.0)
        {
            buyorder_cost.setText("运费:"+shipping_cost+"元，合计:");
        }
        else
        {
            buyorder_cost.setText("合计:");
        }
        //货物总价格
        totalpay.setText("￥"+all_cost);
    }
    /*
    计算运费
    */
    private double calcShippingFee()
    {
        String mod_fee = "";
        shipping_cost = 0.0;
        for (int i=0;i<buymode_list.length();i++)
        {
            try {
                JSONObject item = buymode_list.getJSONObject(i);
                if (item.getString("bm_id").equals(buymodeid)) {
                    mod_fee = item.getString("shipping_fee");
                }
            } catch (JSONException e) {}
        }
        if (mod_fee!=null && !mod_fee.equals("")) {
            try {
                shipping_cost = Double.valueOf(mod_fee);
            } catch (Exception e) {
                shipping_cost = 0.0;
            }
        }
        return shipping_cost;
    }

    /**
     * Converts one of the three lists into (id, name) pairs for OptionPopup. An entry that fails
     * to parse leaves a null slot, and an unknown key returns null.
     */
    private Area[] getOptionList(String what) {
        if (what.equals("buymode")) {
            Area[] arealist = new Area[buymode_list.length()];
            for (int i = 0; i < buymode_list.length(); i++) //装载运送方式列表
            {
                try {
                    JSONObject item = buymode_list.getJSONObject(i);
                    arealist[i] = new Area(item.getString("bm_id"), item.getString("bm_name"));
                } catch (JSONException e) {
                }
            }
            return arealist;
        } else if (what.equals("pay")) {
            Area[] arealist = new Area[pay_list.length()];
            for (int i = 0; i < pay_list.length(); i++) //装载支付方式列表
            {
                try {
                    JSONObject item = pay_list.getJSONObject(i);
                    arealist[i] = new Area(item.getString("pay_id"), item.getString("pay_name"));
                } catch (JSONException e) {
                }
            }
            return arealist;
        } else if (what.equals("cus")) {
            Area[] arealist = new Area[cus_list.length()];
            for (int i = 0; i < cus_list.length(); i++) //装载客服列表
            {
                try {
                    JSONObject item = cus_list.getJSONObject(i);
                    arealist[i] = new Area(item.getString("cus_id"), item.getString("cus_name"));
                } catch (JSONException e) {
                }
            }
            return arealist;
        }
        return null;
    }

    /**
     * Returns true when oid is found in the named list, and only then, with getname set, copies
     * the server's display name into the matching name field. An unknown key or a missing id
     * returns false and changes nothing.
     */
    private boolean selectOption(String what, String oid, boolean getname) {
        if (what.equals("buymode")) {
            for (int i=0;i<buymode_list.length();i++)
            {
                try {
                    JSONObject item = buymode_list.getJSONObject(i);
                    if (item.getString("bm_id").equals(oid)) {
                        if (getname) {
                            buymode_name = item.getString("bm_name");
                        }
                        return true;
                    }
                } catch (JSONException e) {}
            }
        } else if (what.equals("pay")) {
            for (int i=0;i<pay_list.length();i++)
            {
                try {
                    JSONObject item = pay_list.getJSONObject(i);
                    if (item.getString("pay_id").equals(oid)) {
                        if (getname) {
                            pay_name = item.getString("pay_name");
                        }
                        return true;
                    }
                } catch (JSONException e) {}
            }
        } else if (what.equals("cus")) {
            for (int i=0;i<cus_list.length();i++)
            {
                try {
                    JSONObject item = cus_list.getJSONObject(i);
                    if (item.getString("cus_id").equals(oid)) {
                        if (getname) {
                            cus_name = item.getString("cus_name");
                        }
                        return true;
                    }
                } catch (JSONException e) {}
            }
        }
        return false;
    }

    /**
     * An empty code is valid, since the bonus is optional. A non-empty code needs at least 5
     * characters and must pass isSafeText, so "AB12" fails on length.
     */
    private boolean isValidBonus(String bonus) {
        if (!bonus.equals("")) {
            if (bonus.length()<5)
            {
                return false;
            }
            else if (!RequestHelper.isSafeText(bonus))
            {
                return false;
            }
        }
        return true;
    }

    /*
    提交订单
    */
    private void submitOrder()
    {
        // Checks run in this order and stop at the first failure. An id of "0" counts as
        // unselected just like an empty one.
        if (!addressgood)
        {
            DialogUtils.showMessage(this, "请先确认收货信息");
        }
        else if (buymodeid.equals("")||buymodeid.equals("0"))
        {
            DialogUtils.showMessage(this, "请选择订购方式");
        }
        else if (payid.equals("")||payid.equals("0"))
        {
            DialogUtils.showMessage(this, "请选择支付方式");
        }
        else if (cusid.equals("")||cusid.equals("0"))
        {
            DialogUtils.showMessage(this, "请选择售后客服");
        }
        else if (!this.checkCodSupport())
        {
            DialogUtils.showMessage(this, "选择的订购方式不支持货到付款");
        }
        else if (!this.isValidBonus(bonus_box.getText().toString().trim()))
        {
            // The bonus box is shown again so the user can see and correct the rejected code.
            bonuslayout.setVisibility(View.VISIBLE);//重新显示超值送代金券框
            DialogUtils.showMessage(this, "填写 "+this.bonus_word.getText().toString()+" 不正确");
        }
        else
        {
            //到这里,都将确定提交订单
            HashMap<String, String> subpack = new HashMap<String, String>();
            subpack.put("consignee", this.consignee);
            subpack.put("mobile", this.mobile);
            // Region ids, not their display names, are sent under the province, city and district
            // keys.
            subpack.put("province", this.provinceid);
            subpack.put("city", this.cityid);
            subpack.put("district", this.districtid);
            subpack.put("address", this.address);
            subpack.put("bm_id", this.buymodeid);
            subpack.put("pay_id", this.payid);
            subpack.put("cus_id", this.cusid);
            // The cart goes in the same encoded form used for the earlier data request.
            subpack.put("Jsonencode", this.cartjson);

            // bonus_sn is added only when the box holds text, so an empty code is left out of the
            // request entirely.
            if (! this.bonus_box.getText().toString().trim().equals("")) {
                subpack.put("bonus_sn", this.bonus_box.getText().toString().trim());
            }
            ApplicationController.getInstance().showLoadingDialog(this, "正在处理...");
            orderApi.orderDone(this, subpack, new ApiService.ApiCallback() {
                @Override
                public void onResult(boolean success, String message, JSONObject response) {
                    ApplicationController.getInstance().dismissProgress();
                    if (success) {
                        try {
                            // On success it opens OrderDoneActivity with the first parsed record,
                            // which may be null, and finishes this screen. Failures keep the user
                            // on the form with a message.
                            if (response.getBoolean("Result")) {
                                Intent intent = new Intent();
                                intent.putExtra("downorder", true);
                                intent.putExtra("orderInfo",parseOrderResult(response));
                                intent.setClass(OrderActivity.this, OrderDoneActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清除子链接,退出当前
                                startActivity(intent);
                                finish();//销毁掉本activity
                            } else {
                                success = false;
                                message = response.getString("MessageString");
                            }
                        } catch (JSONException e) {
                            success = false;
                        }
                    }
                    if (!success) {
                        DialogUtils.showMessage(OrderActivity.this, (message == null || message.equals("")) ? "下订单失败" : message);
                    }
                }
            });
        }
    }

    /**
     * Returns the first entry of "data" that RequestHelper.parseOrder turns into a non-null
     * record. An empty array, a missing key or a parse error all give null.
     */
    private RecordInfo parseOrderResult(JSONObject response)
    {
        try{
            JSONArray jsonArray = response.getJSONArray("data");
            for (int i=0;i<jsonArray.length();i++)
            {
                RecordInfo recordInfo =RequestHelper.parseOrder(jsonArray.getJSONObject(i));
                if (recordInfo != null)
                {
                    return recordInfo;
                }
            }
            return null;
        } catch (JSONException e) {
            return null;
        }
    }
    /*
    生命周期函数
    */
    @Override
    public void onResume() {
        super.onResume();
        // Umeng page and session tracking; each start here is paired with an end in onPause.
        MobclickAgent.onPageStart("OrderActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("OrderActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any loading dialog left by an unfinished request, then cancels work under the
        // MergeGetAction and OrderDone tags.
        ApplicationController.getInstance().dismissProgress();
        ApplicationController.getInstance().cancelAllByTags(new String[]{"MergeGetAction", "OrderDone"});
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // A fresh Configuration reset with setToDefaults (font scale 1.0, among others) is applied
        // on every call. This keeps text and layout sizes the same whatever the system settings
        // are.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();//设置默认
        resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        return resources;
    }

    /**
     * One dispatcher for every clickable view, chosen by view id. Each view gets its own instance,
     * but the class keeps no state of its own.
     */
    class ClickHandler implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.clearbonus:
                    bonus_box.setText("");
                    break;

                case R.id.confirmareabtn:
                    confirmAddress();
                    break;
                // Both confirm buttons run the same check. Only one is visible at a time, and the
                // second is shown only in edit mode.
                case R.id.confirmareabtn2:
                    confirmAddress();
                    break;

                // Enters edit mode: hides everything but the address editor and shows the second
                // confirm button. It stays this way until confirmAddress succeeds or Back is
                // pressed.
                case R.id.tomodifyaddress:
                    cartgoodsbox.setVisibility(View.GONE);
                    cartotherbox.setVisibility(View.GONE);
                    buyorder_bottom.setVisibility(View.GONE);
                    cartareabox.setVisibility(View.GONE);

                    addressline.setVisibility(View.GONE);
                    addressline2.setVisibility(View.GONE);
                    confirmareabtn.setVisibility(View.GONE);
                    confirmareabtn2.setVisibility(View.VISIBLE);

                    cartaddressbox.setVisibility(View.VISIBLE);
                    bartitle.setText("修改地址");
                    changingarea = true;
                    break;
                case R.id.toselbuymode:
                    imm.hideSoftInputFromWindow(toselbuymode.getWindowToken(), 0);
                    // Each popup is built on first tap from the list and the id current at that
                    // moment, then reused, so the preselected id is fixed at creation.
                    if (buyModePopup == null)
                    {
                        buyModePopup = new OptionPopup(OrderActivity.this, getOptionList("buymode"), buymodeid);
                        buyModePopup.setListener(new OptionPopup.OnItemSelectedListener()
                        {
                            @Override
                            public void onItemSelected(String optionId, String optionName)
                            {
                                buymodeid = optionId;
                                buymode_name = optionName;
                                // Only the buy mode affects money, so only this listener
                                // recomputes the fee and then the total, in that order.
                                calcShippingFee();
                                toselbuymode.setText(optionName + " 〉");
                                toselbuymode.setTextColor(Color.rgb(0x57, 0x57, 0x57));
                                refreshTotal();
                                saveOrderCache();
                            }
                        });
                    }
                    buyModePopup.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
                    break;

                case R.id.toselarea:
                    imm.hideSoftInputFromWindow(toselarea.getWindowToken(), 0);
                    if (areaPopup == null)
                    {
                        areaPopup = new AreaPickerPopup(OrderActivity.this);
                        areaPopup.setOnAreaSelectedListener(new AreaPickerPopup.OnAreaSelectedListener()
                        {
                            @Override
                            public void onAreaSelected(String provinceId, String cityId, String districtId, String province, String city, String district)
                            {
                                // A picked area updates the fields and labels but neither sets
                                // addressgood nor saves the cache; the user still has to press
                                // confirm.
                                provinceid = provinceId;
                                cityid = cityId;
                                districtid = districtId;
                                OrderActivity.this.province = province;
                                OrderActivity.this.city = city;
                                OrderActivity.this.district = district;
                                address_area.setText("收货地址:" + OrderActivity.this.province + OrderActivity.this.city + OrderActivity.this.district + OrderActivity.this.address);
                                toselarea.setText(OrderActivity.this.province+ OrderActivity.this.city +OrderActivity.this.district+ " 〉");
                                toselarea.setTextColor(Color.rgb(0xfd, 0x8e, 0xa1));
                            }
                        });
                    }
                    areaPopup.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
                    break;
                case R.id.toselpay:
                    imm.hideSoftInputFromWindow(toselpay.getWindowToken(), 0);
                    if (payPopup == null)
                    {
                        payPopup = new OptionPopup(OrderActivity.this, getOptionList("pay"), payid);
                        payPopup.setListener(new OptionPopup.OnItemSelectedListener()
                        {
                            @Override
                            public void onItemSelected(String optionId, String optionName)
                            {
                                // The payment and service choices do not change the totals and are
                                // only saved. Their compatibility is checked at submit time in
                                // checkCodSupport.
                                payid = optionId;
                                pay_name = optionName;
                                toselpay.setText(optionName + " 〉");
                                toselpay.setTextColor(Color.rgb(0x57, 0x57, 0x57));
                                saveOrderCache();
                            }
                        });
                    }
                    payPopup.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
                    break;
                case R.id.toselcus:
                    imm.hideSoftInputFromWindow(toselcus.getWindowToken(), 0);
                    if (cusPopup == null)
                    {
                        cusPopup = new OptionPopup(OrderActivity.this, getOptionList("cus"), cusid);
                        cusPopup.setListener(new OptionPopup.OnItemSelectedListener()
                        {
                            @Override
                            public void onItemSelected(String optionId, String optionName)
                            {
                                cusid = optionId;
                                cus_name = optionName;
                                toselcus.setText(optionName + " 〉");
                                toselcus.setTextColor(Color.rgb(0x57, 0x57, 0x57));
                                saveOrderCache();
                            }
                        });
                    }
                    cusPopup.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
                    break;
                case R.id.orderbuybtn:
                    submitOrder();
                    break;
            }
        }
    }
}
