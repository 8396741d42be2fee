/*
 * Inflates one goods row into this FrameLayout and fills it once, at construction, from an
 * AccountInfo. The row shows a thumbnail loaded from a URL, the buy-mode name, the goods name and
 * a quantity label, and nothing rebinds it afterwards.
 */
package com.alvelix.lke.controlview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.R;
import com.alvelix.lke.util.AccountInfo;

/**
 * One goods row in an order list, filled from an AccountInfo.
 */
public class GoodsItemView extends FrameLayout {
    /**
     * Holds the looked-up child views for a single bind. It is not stored as a tag, so it lives
     * only while bindGoods runs.
     */
    static class GoodsViewHolder {
        public NetworkImageView thumbnail;
        public TextView buyModeName;
        public TextView goodsName;
        public TextView goodsNumber;
    }

    public GoodsItemView(Context context, AccountInfo goods, ImageLoader loader) {
        super(context);
        bindGoods(context, goods, loader);
    }

    private void bindGoods(Context context, AccountInfo goods, ImageLoader loader) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.myorder_list_goodsitem, this);
        GoodsViewHolder holder = new GoodsViewHolder();
        holder.thumbnail = convertView.findViewById(R.id.goods_thumb_box);
        holder.buyModeName = convertView.findViewById(R.id.bm_name_box);
        holder.goodsName = convertView.findViewById(R.id.goods_name_box);
        holder.goodsNumber = convertView.findViewById(R.id.goods_number_box);

        // A null loader falls back to the application's shared ImageLoader, so callers may pass
        // null.
        if (loader == null) {
            loader = ApplicationController.getInstance().getImageLoader();
        }
        holder.thumbnail.setImageUrl(goods.getThumb(), loader);
        holder.buyModeName.setText(goods.getBuyModeName());
        holder.goodsName.setText(goods.getGoodsName());
        // The quantity gets an "x " prefix, so 3 shows as "x 3".
        holder.goodsNumber.setText("x "+goods.getGoodsNumber());
    }
}
