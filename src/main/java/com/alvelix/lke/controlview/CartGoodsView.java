/*
 * Builds one order line: it inflates cartgoods_item into itself and fills it once from the JSON
 * item, keeping no reference to the data. optString returns "" for an absent key, so a missing
 * number shows just "x " and a missing price just the currency sign.
 */
package com.alvelix.lke.controlview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.alvelix.lke.R;

import org.json.JSONObject;

/**
 * One cart line of the order page: thumbnail, name, spec, number and price of a GetCartData_data
 * cart_goods entry.
 */
public class CartGoodsView extends FrameLayout {

    public CartGoodsView(Activity activity, JSONObject item, ImageLoader loader) {
        super(activity);
        // With this view as the root, the layout is attached here and inflate returns this
        // FrameLayout, so v is the view itself.
        View v = LayoutInflater.from(activity).inflate(R.layout.cartgoods_item, this);
        ((NetworkImageView) v.findViewById(R.id.goods_thumb_box)).setImageUrl(item.optString("thumb"), loader);
        ((TextView) v.findViewById(R.id.goods_name_box)).setText(item.optString("goods_name"));
        ((TextView) v.findViewById(R.id.spec_name_box)).setText(item.optString("spec_name"));
        ((TextView) v.findViewById(R.id.goods_number_box)).setText("x " + item.optString("goods_number"));
        ((TextView) v.findViewById(R.id.goods_price_box)).setText("￥" + item.optString("goods_price"));
    }
}
