/*
 * Shows one goods page: a strip of four goods tabs, an image gallery with dot indicators, a spec
 * or supplementary-goods chooser, an attribute list and a lower page holding a detail web view. A
 * tab tap or the start extra goes through selectGoods, which updates goodsId and previousGoodsId
 * and calls requestGoodsInfo; a good reply is stored in retjson and displayGoodsInfo rebuilds the
 * gallery, specs and attributes from it. The detail web view is built only when the lower page is
 * shown with the detail tab selected, and displayGoodsInfo throws it away so the next build loads
 * the new goods' page. previousGoodsId decides whether a failed request shows a full-screen error
 * or a dialog that rolls the tab back. Buying, order history and back navigation all start another
 * activity and finish this one.
 */
package com.alvelix.lke;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.alvelix.lke.a.BridgeChromeClient;
import com.alvelix.order.adapter.ViewListPagerAdapter;
import com.alvelix.lke.util.CallbackHolder;
import com.alvelix.lke.util.DialogUtils;
import com.alvelix.lke.util.RegionManager;
import com.alvelix.lke.util.RequestHelper;
import com.alvelix.lke.util.StatusBarUtil;
import com.alvelix.lke.controlview.NumberPickerPopup;
import com.alvelix.lke.controlview.ProgressWebView;
import com.alvelix.lke.controlview.ScrollViewContainer;
import com.alvelix.lke.controlview.WebLoadErrorView;
import com.alvelix.lke.network.ApiService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field below is filled in onCreate through initViews, or lazily, before any listener can
 * run; listeners read the shared goodsId, goodsSpecId and retjson fields, so those always describe
 * the goods currently on screen or being requested.
 */
public class GoodsActivity extends AppCompatActivity {
    /**
     * Quantity picker, built on the first tap of the quantity box and reused afterwards.
     */
    private NumberPickerPopup numberpop;
    private RelativeLayout rlroot;
    /**
     * "0" means no goods was shown before the current one; requestGoodsInfo then shows a
     * full-screen error on failure instead of a rollback dialog.
     */
    private String previousGoodsId = "0";
    /**
     * Starts as "0" so the first selectGoods call always sees a change and loads; "-1" stands for
     * the supplementary tab until genGoodsSpecs swaps in the first supplementary goods' real id.
     */
    private String goodsId = "0";
    /**
     * "0" means no spec was tapped since the last load; the buy button then sends goodsId as the
     * spec id.
     */
    private String goodsSpecId = "0";
    /**
     * Either "goods_d" (detail web page) or "goods_i" (attribute list); initWebView builds the web
     * view only while this is "goods_d".
     */
    private String detailTab = "goods_d";
    private TextView lkecnItem;
    private TextView greenItem;
    private TextView pinkItem;
    private TextView supItem;
    private TextView goodsName;
    private TextView goodsBrief;
    private TextView appPrice;
    private TextView misPrice;
    private TextView goodsnumtext;
    private TextView goodsdetail_t;
    private TextView goodsintro_t;
    private LinearLayout goodsAttr;
    private LinearLayout goodsDetail;
    private RelativeLayout webpageContain;

    private ViewGroup pointGroup;
    private LinearLayout goodsSpecGroup;
    /**
     * Layout params taken once from the template view tmpspec; the same object is handed to every
     * spec box.
     */
    private LinearLayout.LayoutParams depitem;
    private ArrayList<View> galleryViews;
    /**
     * Dot indicators, one per gallery image, or null when the gallery is empty.
     */
    private ImageView[] points;
    private ScrollViewContainer svcontainer;
    private TextView gotoword;
    private TextView callPerson;
    /**
     * The "data" object of the last good reply; displayGoodsInfo, the gen methods and the spec
     * click handlers all read from it.
     */
    private JSONObject retjson;
    private ApiService apiHelper;
    private WebLoadErrorView detailLoadView;
    private WebView detailWebView;
    private ImageLoader imageLoader;
    private ImageView gotop;
    private ViewPager galleryPager;
    private WebLoadErrorView netError;
    /**
     * Padding of the first and last tabs, saved before any background change so resetGoodsItems
     * can put it back after setBackgroundResource replaces it with the drawable's padding.
     */
    private int[] lkecnPadding;
    private int[] supPadding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);
        //控制状态栏颜色
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        StatusBarUtil.setStatusBarColor(this, Color.rgb(0xFF, 0x87, 0x9A));
        toolbar.setNavigationIcon(R.mipmap.top_fanhui);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Only "1" to "4" are accepted; null or any other value falls back to "1", and "4" becomes
        // "-1", the supplementary tab, e.g. an extra of "7" shows goods "1".
        String startGoodsId = getIntent().getStringExtra("goods_id");
        if(startGoodsId==null){
            startGoodsId = "1";//默认展示第一个
        }else if(startGoodsId.equals("1")||
                startGoodsId.equals("2")||
                startGoodsId.equals("3")||
                startGoodsId.equals("4")){
            if(startGoodsId.equals("4")) startGoodsId = "-1";
        }else{
            startGoodsId = "1";//默认展示第一个；
        }
        // Views must exist before the paddings are read and before selectGoods touches the tabs.
        initViews();


        lkecnPadding = new int[]{lkecnItem.getPaddingLeft(),
                lkecnItem.getPaddingTop(),
                lkecnItem.getPaddingRight(),
                lkecnItem.getPaddingBottom()
        };
        supPadding = new int[]{
                supItem.getPaddingLeft(),
                supItem.getPaddingTop(),
                supItem.getPaddingRight(),
                supItem.getPaddingBottom()
        };
        // goodsId is still "0" here, so this always triggers the first request.
        selectGoods(startGoodsId, true);
    }

    /**
     * Looks up every view, attaches listeners and starts the region load; each clickable view gets
     * its own ViewClickListener, which dispatches by view id.
     */
    private void initViews(){
        apiHelper = new ApiService();
        imageLoader = ApplicationController.getInstance().getImageLoader();
        ImageView toorder = findViewById(R.id.toorder);
        toorder.setOnClickListener(new ViewClickListener());
        rlroot = findViewById(R.id.root);
        //商品列表
        lkecnItem = findViewById(R.id.lkecn);
        greenItem = findViewById(R.id.green);
        pinkItem = findViewById(R.id.pink);
        supItem = findViewById(R.id.supplegoods);
        lkecnItem.setOnClickListener(new ViewClickListener());
        greenItem.setOnClickListener(new ViewClickListener());
        pinkItem.setOnClickListener(new ViewClickListener());
        supItem.setOnClickListener(new ViewClickListener());

        goodsName = findViewById(R.id.goods_name);
        goodsBrief = findViewById(R.id.goods_brief);
        appPrice = findViewById(R.id.app_price);
        misPrice = findViewById(R.id.mis_price);

        goodsnumtext = findViewById(R.id.goods_number_box);
        gotop = findViewById(R.id.gotop);
        goodsnumtext.setOnClickListener(new ViewClickListener());
        gotop.setOnClickListener(new ViewClickListener());
        //帮助的聊天窗口。
        RelativeLayout reachusContain = findViewById(R.id.helpcalllayout);
        reachusContain.setOnClickListener(new ViewClickListener());
        callPerson = findViewById(R.id.callnum);
        TextView buy = findViewById(R.id.buybtn);
        buy.setOnClickListener(new ViewClickListener());
        goodsdetail_t = findViewById(R.id.goods_d);
        goodsdetail_t.setOnClickListener(new ViewClickListener());
        goodsintro_t = findViewById(R.id.goods_i);
        goodsintro_t.setOnClickListener(new ViewClickListener());

        goodsAttr = findViewById(R.id.goods_attrbox);

        goodsDetail = findViewById(R.id.goods_webbox);
        webpageContain = findViewById(R.id.goodspageweb);

        //画廊及容器
        galleryPager = findViewById(R.id.viewpager);
        pointGroup = findViewById(R.id.pointgroup);
        galleryViews = new ArrayList<>();

        gotoword =findViewById(R.id.dragword);
        svcontainer = findViewById(R.id.svcontainer);
        // The container reports which page is showing: 1 for the upper goods page, anything else
        // for the lower detail page.
        svcontainer.setOnChangeListener(new ScrollViewContainer.ScrollChangeListener() {
            @Override
            public void onPositionChanged(int top) {
                if(top==1){
                    gotoword.setText("继续拖动，查看图文详情");
                    gotop.setVisibility(View.GONE);
                }else{
                    gotoword.setText("继续拖动，返回商品详情");
                    gotop.setVisibility(View.VISIBLE);
                    // Reaching the lower page is what first creates the detail web view;
                    // initWebView does nothing when one exists or the attribute tab is selected.
                    initWebView();
                }
            }
        });

        RegionManager.loadRegion(this, apiHelper);

    }

    /**
     * Does nothing when the requested id is already current, so repeated taps on the same tab
     * never refetch. previousGoodsId keeps the old id so a failed request can roll the tab
     * highlight back. load is false only for that rollback, which restores the highlight
     * without loading again.
     */
    private void selectGoods(String newGoodsId, boolean load){
        // The default branch covers "-1" and any real supplementary goods id picked in the spec
        // row, so all of those highlight the last tab.
        switch (newGoodsId){
            case "1"://lkecn
                if(!goodsId.equals(newGoodsId)){
                    previousGoodsId = goodsId;
                    goodsId = newGoodsId;
                    // Each branch clears all four tabs first so only one tab stays highlighted.
                    resetGoodsItems();
                    lkecnItem.setBackgroundResource(R.drawable.rounded_layoutbox_leftsel);
                    lkecnItem.setTextColor(Color.WHITE);
                    if(load) requestGoodsInfo();
                }
                break;
            case "2"://green
                if(!goodsId.equals(newGoodsId)){
                    previousGoodsId = goodsId;
                    goodsId = newGoodsId;
                    resetGoodsItems();
                    greenItem.setBackgroundColor(Color.rgb(0xFF, 0x86,0x99));
                    greenItem.setTextColor(Color.WHITE);
                    if(load) requestGoodsInfo();
                }
                break;
            case "3"://pink
                if(!goodsId.equals(newGoodsId)){
                    previousGoodsId = goodsId;
                    goodsId = newGoodsId;
                    resetGoodsItems();
                    pinkItem.setBackgroundColor(Color.rgb(0xFF, 0x86,0x99));
                    pinkItem.setTextColor(Color.WHITE);
                    if(load) requestGoodsInfo();

                }
                break;
            default://sup
                if(!goodsId.equals(newGoodsId)) {
                    previousGoodsId = goodsId;
                    goodsId = newGoodsId;
                    resetGoodsItems();
                    supItem.setBackgroundResource(R.drawable.rounded_layoutbox_rightsel);
                    supItem.setTextColor(Color.WHITE);
                    if (load) requestGoodsInfo();
                }
                break;

        }
    }

    //恢复所有商品标签的未选中状态
    private void resetGoodsItems(){
        lkecnItem.setTextColor(Color.rgb(0xFF, 0x86,0x99));
        greenItem.setTextColor(Color.rgb(0xFF, 0x86,0x99));
        pinkItem.setTextColor(Color.rgb(0xFF, 0x86,0x99));
        supItem.setTextColor(Color.rgb(0xFF, 0x86,0x99));
        lkecnItem.setBackgroundResource(R.drawable.rounded_layoutbox_left);
        // setBackgroundResource replaced the padding with the drawable's, so the values captured
        // in onCreate are applied again.
        lkecnItem.setPadding(lkecnPadding[0], lkecnPadding[1], lkecnPadding[2], lkecnPadding[3]);
        greenItem.setBackgroundColor(Color.WHITE);
        pinkItem.setBackgroundColor(Color.WHITE);
        supItem.setBackgroundResource(R.drawable.rounded_layoutbox_right);
        supItem.setPadding(supPadding[0], supPadding[1], supPadding[2], supPadding[3]);
    }

    /**
     * Called only after a good reply has replaced retjson; rebuilds every goods-dependent view
     * from it.
     */
    private void displayGoodsInfo(){
        //生成画廊
        genGalleryView();
        //生成规格选择
        genGoodsSpecs();
        //整合attr
        genGoodsAttr();
        //reset specId
        goodsSpecId = "0";
        try{
            goodsName.setText(retjson.getString("goods_name"));
            goodsBrief.setText(retjson.getString("goods_brief"));
            appPrice.setText(retjson.getString("app_price"));
            // A missing key stops the remaining setText calls, leaving those fields with the
            // previous goods' text.
            misPrice.setText("省" + retjson.getString("mis_price"));
        }catch (JSONException e){

        }
        // The old detail page belongs to the previous goods; dropping both views here lets
        // initWebView build new ones with the new goods' URL.
        if(detailLoadView!=null){
            webpageContain.removeView(detailLoadView);
            detailLoadView.release();
            detailLoadView = null;
        }
        if(detailWebView!=null){
            goodsDetail.removeView(detailWebView);
            detailWebView.removeAllViews();
            detailWebView.destroy();
            detailWebView = null;
        }
    }
    /**
     * Builds one row per entry of the "attr" array: a coloured key label and a value text, with a
     * 1 px grey line before every row but the first. A JSON error stops the loop and keeps the
     * rows already added.
     */
    private void genGoodsAttr(){

        goodsAttr.removeAllViews();
        try{
            JSONArray attrs = retjson.getJSONArray("attr");
            int densityDpi = ApplicationController.getInstance().getDensityDpi(this);
            for(int i = 0; i<attrs.length(); i++){
                JSONObject attr = attrs.getJSONObject(i);
                if(i>0){
                    View splitline = new View(this);
                    splitline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    splitline.setBackgroundColor(Color.rgb(239, 235, 236));
                    goodsAttr.addView(splitline);
                }
                LinearLayout oneAttrLayout = new LinearLayout(this);
                oneAttrLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // Padding, margins and sizes set from code here are raw pixels, not dp.
                oneAttrLayout.setPadding(0,25,0,15);
                oneAttrLayout.setOrientation(LinearLayout.HORIZONTAL);
                goodsAttr.addView(oneAttrLayout);
                TextView attrkey = new TextView(this);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(0,0,12,0);
                attrkey.setLayoutParams(llp);
                attrkey.setPadding(10,4,10,3);
                attrkey.setTextColor(Color.WHITE);
                attrkey.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.dimen_28_dip));
                attrkey.setText(attr.getString("name"));
                attrkey.setGravity(Gravity.CENTER);
                // The key label's minimum width follows the screen density: 120 px at xhdpi
                // (320 dpi) or more, otherwise 90 px.
                attrkey.setMinWidth(densityDpi>=DisplayMetrics.DENSITY_XHIGH?120:90);
                attrkey.setBackgroundResource(R.drawable.rounded_textview3);
                oneAttrLayout.addView(attrkey);
                TextView attrval = new TextView(this);
                attrval.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                attrval.setTextColor(Color.rgb(87,87,87));
                attrval.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.dimen_28_dip));
                attrval.setLineSpacing(0, 1.2f);
                attrval.setText(attr.getString("val"));
                oneAttrLayout.addView(attrval);
            }

        }catch (JSONException e){

        }
    }

    /**
     * Fills the spec row with a label followed by one box per entry, from "goods_supple" when that
     * key exists, otherwise from "goods_spec". The click handlers recognise the label by its text,
     * so the label text and these checks must stay in step.
     */
    private void genGoodsSpecs(){
        if(goodsSpecGroup==null){
            goodsSpecGroup = findViewById(R.id.speclayout);
        }
        if(depitem==null) {
            TextView itemtmp = findViewById(R.id.tmpspec);
            depitem = ((LinearLayout.LayoutParams) itemtmp.getLayoutParams());
        }
        goodsSpecGroup.removeAllViews();
        TextView indicator = new TextView(this);
        LinearLayout.LayoutParams indLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        indLP.setMargins(0,0,7,0);
        indicator.setLayoutParams(indLP);
        // The label text is also how the click handlers skip this view when looping over the row's
        // children.
        indicator.setText(retjson.has("goods_supple")?"辅品：":"规格：");
        indicator.setTextColor(Color.rgb(99, 99, 99));
        indicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.dimen_29_dip));
        goodsSpecGroup.addView(indicator);
        TextView goodsNumberWord = findViewById(R.id.goodsnumberword);
        goodsNumberWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.dimen_29_dip));

        boolean isSuppleGoods = retjson.has("goods_supple");
        try{
            if(isSuppleGoods){
                JSONArray suppleInfo = retjson.getJSONArray("goods_supple");
                for(int i=0;i<suppleInfo.length();i++){
                    JSONObject oneSup = suppleInfo.getJSONObject(i);
                    //每个辅品 和 规格
                    TextView specBox = new TextView(this);
                    specBox.setLayoutParams(depitem);
                    specBox.setTextColor(Color.rgb(99, 99, 99));
                    specBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.dimen_29_dip));
                    specBox.setGravity(Gravity.CENTER);
                    specBox.setText(oneSup.getString("goods_name"));
                    specBox.setTag(oneSup);
                    specBox.setBackgroundResource(R.drawable.textview_border);

                    // Highlights the box whose goods_id matches the current goods; on the
                    // supplementary tab ("-1") the first box is highlighted and its goods_id
                    // becomes goodsId, so later requests and the buy button use a real id.
                    if (goodsId.equals(oneSup.getString("goods_id"))
                            || goodsId=="-1"&&i==0){
                        highlightSpec(specBox);
                        if(goodsId=="-1") this.goodsId = oneSup.getString("goods_id");
                    }

                    specBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // More than two children means the label plus at least two boxes; with
                            // only one box a tap changes nothing.
                            if(goodsSpecGroup.getChildCount()>2){
                                for (int j = 0; j < goodsSpecGroup.getChildCount(); j++) {
                                    TextView specView = (TextView) goodsSpecGroup.getChildAt(j);
                                    if (specView.getText().equals("辅品：")) continue;
                                    JSONObject tappedSpec = (JSONObject) v.getTag();
                                    try {
                                        // Selecting the tapped goods runs a new request;
                                        // selectGoods ignores the repeated calls made by the loop
                                        // once goodsId matches.
                                        selectGoods(tappedSpec.getString("goods_id"), true);
                                    } catch (JSONException e) {
                                        // A box without goods_id falls back to the supplementary
                                        // tab placeholder.
                                        selectGoods("-1", true);
                                    }
                                }
                            }
                        }
                    });

                    goodsSpecGroup.addView(specBox);
                }
            }else{
                JSONArray specsinfo = retjson.getJSONArray("goods_spec");
                for(int i=0;i<specsinfo.length();i++){
                    JSONObject oneSpec = specsinfo.getJSONObject(i);
                    //每个辅品 和 规格
                    TextView specBox = new TextView(this);
                    specBox.setLayoutParams(depitem);
                    specBox.setTextColor(Color.rgb(99, 99, 99));
                    specBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.dimen_29_dip));
                    specBox.setGravity(Gravity.CENTER);
                    specBox.setText(oneSpec.getString("spec_name"));
                    specBox.setTag(oneSpec);
                    specBox.setBackgroundResource(R.drawable.textview_border);

                    // The first spec starts highlighted, matching the price shown from the top
                    // level of the reply.
                    if(i==0){
                        highlightSpec(specBox);
                    }
                    specBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Clears the selected look from every box except the label before the
                            // tapped box is highlighted.
                            if(goodsSpecGroup.getChildCount()>2){
                                for (int j = 0; j < goodsSpecGroup.getChildCount(); j++) {
                                    TextView specView = (TextView) goodsSpecGroup.getChildAt(j);
                                    //重置所有背景状态
                                    if((specView.getText().equals("规格：")))continue;
                                    specView.setBackgroundResource(R.drawable.textview_border);
                                    specView.setCompoundDrawables(null, null, null, null);
                                    specView.setCompoundDrawablePadding(0);
                                }
                            }
                            //设置当前背景状态
                            highlightSpec((TextView) v);
                            JSONObject tappedSpec = (JSONObject)v.getTag();
                            try{
                                // A spec missing a key leaves the remaining fields unchanged, so
                                // goodsSpecId may keep its earlier value.
                                appPrice.setText(tappedSpec.getString("app_price"));
                                misPrice.setText("省" + tappedSpec.getString("mis_price"));
                                goodsSpecId = tappedSpec.getString("spec_id");
                            }catch (JSONException e){

                            }
                        }
                    });

                    goodsSpecGroup.addView(specBox);
                }
            }
        }catch (JSONException e){

        }
    }

    /**
     * Draws the selected border and places the check icon on the right. The negative padding pulls
     * the icon back over the box's edge: -33 px when the screen density is xhdpi (320 dpi) or
     * more, otherwise -25 px.
     */
    private void highlightSpec(TextView tv){
        tv.setBackgroundResource(R.drawable.textview_border_sel);
        Drawable rightdraw;
        // The two-argument getDrawable with a theme exists from Lollipop on; older systems use the
        // one-argument form.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            rightdraw = getResources().getDrawable(R.drawable.issel,null);
        }else {
            rightdraw = getResources().getDrawable(R.drawable.issel);
        }
        rightdraw.setBounds(0,0,rightdraw.getMinimumWidth(),rightdraw.getMinimumHeight());
        tv.setCompoundDrawables(null, null, rightdraw, null);
        int densityDpi = ApplicationController.getInstance().getDensityDpi(this);
        tv.setCompoundDrawablePadding(densityDpi<DisplayMetrics.DENSITY_XHIGH?-25:-33);
    }

    /**
     * Clears the old listener, pages, dots and views first so nothing from the previous goods
     * remains, then adds one NetworkImageView per URL in "gallery". If the list is empty no
     * adapter or listener is set and points stays null.
     */
    private void genGalleryView(){
        galleryPager.clearOnPageChangeListeners();
        galleryViews.clear();
        pointGroup.removeAllViews();
        galleryPager.removeAllViews();
        points = null;
        try{

            JSONArray gllryimgs = retjson.getJSONArray("gallery");
            for(int i=0;i<gllryimgs.length();i++) {
                NetworkImageView nv = new NetworkImageView(this);
                String imgurl = gllryimgs.getString(i);
                // Volley loads the image through the shared ImageLoader; the launcher icon shows
                // while loading and loaderr on failure.
                nv.setImageUrl(imgurl, imageLoader);
                nv.setDefaultImageResId(R.mipmap.ic_launcher);
                nv.setErrorImageResId(R.mipmap.loaderr);
                nv.setScaleType(ImageView.ScaleType.FIT_XY);
                galleryViews.add(nv);
            }
        }catch (JSONException e){

        }
        int piclen = galleryViews.size();
        if(piclen>0){
            ViewListPagerAdapter adapter = new ViewListPagerAdapter(galleryViews, this);
            galleryPager.setAdapter(adapter);

            points =new ImageView[piclen];

            for(int i=0;i<piclen;i++)
            {
                // ImageView对象
                ImageView imageView=new ImageView(this);
                // Each dot is 20 x 20 px; the first starts focused because the pager opens at page
                // 0.
                imageView.setLayoutParams(new ViewGroup.LayoutParams(20,20));
                points[i]=imageView;
                if(i==0)
                {
                    points[i].setBackgroundResource(R.drawable.viewpage_point_focused);
                }else
                {
                    points[i].setBackgroundResource(R.drawable.viewpage_point_unfocused);
                }
                pointGroup.addView(points[i]);

            }

            galleryPager.addOnPageChangeListener(new GalleryPageListener());
        }
    }
    /**
     * Keeps the dot row in step with the gallery page; only page selection matters, so the other
     * callbacks are empty.
     */
    public class GalleryPageListener implements ViewPager.OnPageChangeListener
    {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // points is null while the gallery is being rebuilt or when it is empty.
            if(points!=null)
            {
                for(int i=0;i<points.length;i++)
                {
                    if(position!=i)
                    {
                        points[i].setBackgroundResource(R.drawable.viewpage_point_unfocused);
                    }
                    else
                    {
                        points[i].setBackgroundResource(R.drawable.viewpage_point_focused);
                    }
                }
            }

        }

    }

    /**
     * Switching to the tab already shown does nothing. detailTab starts as "goods_d", so the detail
     * tab counts as selected at first.
     */
    private void modifyTabBackground(String newTab){
        if(!newTab.equals(detailTab)){
            // Underline drawable placed under the selected tab title.
            Drawable rightdraw ;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                rightdraw = getResources().getDrawable(R.drawable.gline, null);
            }else {
                rightdraw = getResources().getDrawable(R.drawable.gline);
            }

            rightdraw.setBounds(0, 0, rightdraw.getMinimumWidth(), rightdraw.getMinimumHeight());
            detailTab = newTab;
            if(newTab.equals("goods_d")){
                goodsdetail_t.setCompoundDrawables(null,null,null,rightdraw);
                goodsintro_t.setCompoundDrawables(null,null,null,null);
                goodsdetail_t.setTextColor(Color.rgb(0xF9, 0x7A,0x05));
                goodsintro_t.setTextColor(Color.rgb(0x54, 0x54,0x54));
                goodsDetail.setVisibility(View.VISIBLE);
                goodsAttr.setVisibility(View.GONE);
                // Switching to the detail tab creates the web view if the lower page had been
                // opened on the attribute tab.
                initWebView();

            }else{
                goodsdetail_t.setCompoundDrawables(null,null,null,null);
                goodsintro_t.setCompoundDrawables(null,null,null,rightdraw);
                goodsintro_t.setTextColor(Color.rgb(0xF9, 0x7A,0x05));
                goodsdetail_t.setTextColor(Color.rgb(0x54, 0x54,0x54));
                goodsDetail.setVisibility(View.GONE);
                goodsAttr.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the detail web view and its loading/error overlay once per goods; displayGoodsInfo
     * and onDestroy drop them. The view is added to its parent before setup, stays hidden, and the
     * overlay is given the goods URL and shows loading.
     */
    private void initWebView(){
        if(detailWebView==null) {
            if (detailTab.equals("goods_d")) {
                // Built on the application context rather than the activity.
                detailWebView = new ProgressWebView(getApplicationContext());
                LinearLayout.LayoutParams wpLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                wpLP.setMargins(0, 1, 0, 0);
                detailWebView.setLayoutParams(wpLP);
                detailWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                detailWebView.setVisibility(View.GONE);
                //首先添加到父布局中
                goodsDetail.addView(detailWebView);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    detailWebView.getSettings().setLoadsImagesAutomatically(true);
                } else {
                    detailWebView.getSettings().setLoadsImagesAutomatically(false);
                }
                //支持javascript
                detailWebView.getSettings().setJavaScriptEnabled(true);
                detailLoadView = new WebLoadErrorView(this);
                detailLoadView.setWebView(detailWebView, ApplicationController.getInstance().getGoodsUrl(goodsId));
                webpageContain.addView(detailLoadView);
                // The chrome client reports page failures to the overlay, which is how load errors
                // become visible.
                BridgeChromeClient mychromeClient = new BridgeChromeClient("HostLkeApp", CallbackHolder.class, null, null);
                mychromeClient.setErrorView(detailLoadView);
                detailWebView.setWebChromeClient(mychromeClient);

                detailLoadView.showLoading();

                // Lets the outer container take a drag only while the web page is scrolled within
                // 5 px of its top, so dragging down a scrolled page scrolls the page instead of
                // returning to the goods page; lifting the finger allows it again. Returning false
                // leaves all events to the web view.
                detailWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                svcontainer.setcanbottomViewTouch(true);
                                break;
                            default:
                                svcontainer.setcanbottomViewTouch(detailWebView.getScrollY() < 5);
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Shows a progress dialog, requests the current goodsId and handles the reply. Success needs
     * both the call to succeed and the reply's "Result" to be true. Example: first open with "2"
     * fails, so previous is "0" and a full-screen error shows; later tapping "3" fails with
     * previous "2", so a dialog appears and confirming selects "2" again without loading.
     */
    private void requestGoodsInfo(){
        ApplicationController.getInstance().showLoadingDialog(this, null);
        apiHelper.getGoodsInfo(this, goodsId, new ApiService.ApiCallback() {
            @Override
            public void onResult(boolean success, String message, JSONObject result) {
                ApplicationController.getInstance().dismissProgress();
                if(success){
                    try{
                        success = result.getBoolean("Result");
                        if(success){
                            retjson = result.getJSONObject("data");
                            //加载并刷新
                            displayGoodsInfo();
                        }
                    }catch (JSONException e){
                        success = false;
                    }
                }
                if(!success){
                    // The first goods shown has nothing to fall back to, so the whole page is
                    // replaced by the error view.
                    if(previousGoodsId.equals("0")&&!goodsId.equals("0")){
                        showError(true, message);
                    }else {
                        DialogUtils.showConfirm(GoodsActivity.this, message, new DialogUtils.ConfirmCallback(){
                            @Override
                            public void onConfirm(String content, String... args){
                                // On confirm, the dialog either leaves the activity or rolls back
                                // goodsId and the tab highlight, main or supplementary goods alike,
                                // without another request. The content on screen is still the
                                // previous goods' content, because retjson was not replaced.
                                if(previousGoodsId.equals("0")){
                                    onBackPressed();
                                }else{
                                    if(!previousGoodsId.equals(goodsId))
                                        selectGoods(previousGoodsId, false);
                                }
                            }
                        });
                    }
                }else{
                    // A success after a reload from the error view removes that view and shows the
                    // page again.
                    if (previousGoodsId.equals("0")) {
                        showError(false, null);
                    }
                }
            }
        });

    }
    /**
     * show true builds the full-screen error view once, hides the goods page and shows the error;
     * show false removes and releases that view and shows the page again, and does nothing when no
     * error view exists.
     */
    private void showError(boolean show, String message){
        if(show){
            if(netError==null){
                netError = new WebLoadErrorView(this, false);
                rlroot.addView(netError);
                // Reload sets both ids to "0" so selectGoods sees a change and the retry again
                // counts as a first load.
                netError.setOnReLoadListener(new WebLoadErrorView.OnReloadListener() {
                    @Override
                    public void onReload() {
                        netError.showLoading();
                        String pregoodsid = goodsId;
                        previousGoodsId = "0";
                        goodsId = "0";
                        selectGoods(pregoodsid, true);
                    }
                });

            }
            svcontainer.setVisibility(View.GONE);
            // A null or empty message keeps the view's own error text.
            if(message!=null && !message.equals("")){
                netError.setErrText(message);
            }
            netError.showError();
        }else{
            if(netError!=null){
                rlroot.removeView(netError);
                netError.removeAllViews();
                netError.release();
                netError = null;
                svcontainer.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Applies a default Configuration on every call, so settings such as a non-default font scale
     * are set back to the defaults before resources are read.
     */
    @Override
    public Resources getResources() {

        Resources res = super.getResources();
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("GoodsActivity");
        MobclickAgent.onResume(this);
        // The visitor count is regenerated on each resume.
        callPerson.setText(RequestHelper.randomInt(8,3) + "人在咨询");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GoodsActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * Back from this page, from the toolbar or from a rollback dialog always opens
     * MainActivityPager with CLEAR_TOP and finishes this activity.
     */
    @Override
    public void onBackPressed(){
        Intent intent = new Intent();
        intent.setClass(this, MainActivityPager.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        if(detailLoadView!=null) {
            webpageContain.removeView(detailLoadView);
            detailLoadView.release();
        }
        // Runs before the null check; the web view is destroyed only when one exists.
        goodsDetail.removeView(detailWebView);
        if(detailWebView!=null) {
            detailWebView.removeAllViews();
            detailWebView.destroy();
            detailWebView = null;
        }
        if(netError!=null){
            rlroot.removeView(netError);
            netError.removeAllViews();
            netError.release();
            netError=null;
        }

        goodsDetail = null;
        webpageContain = null;
        //取消后台请求
        String [] cancel = new String[]{
                                        "GetGoodsInfo",
                                        "GetRegionAll",
                                        };
        // Cancels pending requests by tag so their callbacks do not run against this destroyed
        // activity.
        ApplicationController.getInstance().cancelAllByTags(cancel);
        apiHelper = null;
    }

    /**
     * Single handler for every click target; new instances are stateless, so each view can have
     * its own.
     */
    class ViewClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            int id = v.getId();
            Intent intent;
            switch (id){
                case R.id.toorder:
                    //打开我的订单；
                    intent = new Intent();
                    intent.setClass(GoodsActivity.this, MyOrderActivity.class);
                    intent.putExtra("comefrom", "GoodsActivity").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Leaving for orders or the order form finishes this activity, so returning
                    // does not come back to this page.
                    finish();
                    break;
                case R.id.lkecn:
                    selectGoods("1", true);
                    break;
                case R.id.green:
                    selectGoods("2", true);
                    break;
                case R.id.pink:
                    selectGoods("3", true);
                    break;
                case R.id.supplegoods:
                    // "-1" picks the supplementary tab; genGoodsSpecs later replaces it with the
                    // first supplementary goods' id.
                    selectGoods("-1", true);
                    break;
                case R.id.buybtn:
                    intent = new Intent();

                    intent.putExtra("goods_id", goodsId);
                    // Sends goodsId as the spec id when no spec was tapped since the last load.
                    intent.putExtra("goods_specid",(goodsSpecId.equals("0")?goodsId:goodsSpecId));
                    intent.putExtra("goods_number", goodsnumtext.getText().toString());
                    intent.putExtra("comefrom", "GoodsActivity");
                    intent.setClass(GoodsActivity.this, OrderActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;
                case R.id.goods_d:
                    modifyTabBackground("goods_d");

                    break;
                case R.id.goods_i:
                    modifyTabBackground("goods_i");

                    break;
                case R.id.gotop:
                    // Opens the upper page and scrolls it to the top in one step.
                    svcontainer.expand();
                    ScrollView usv = findViewById(R.id.goodspagesv);
                    usv.scrollTo(0,0);
                    break;
                case R.id.goods_number_box:
                    if(numberpop==null){
                        numberpop = new NumberPickerPopup(GoodsActivity.this);
                        numberpop.setListener(new NumberPickerPopup.NumberPickListener() {
                            @Override
                            public void onValueSelected(int index) {
                                // The picker reports a zero-based index, so index 0 shows quantity
                                // "1".
                                goodsnumtext.setText(String.valueOf(index + 1));
                            }
                        });
                    }
                    numberpop.showAtLocation(rlroot, Gravity.BOTTOM, 0, 0);
                    break;
                case R.id.helpcalllayout:
                    // Shows a short toast when the chat window cannot be started.
                    if(!ApplicationController.getInstance().initAndStartChat()){
                        Toast.makeText(GoodsActivity.this, "启动聊天窗口失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }
}
