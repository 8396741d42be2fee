package com.alvelix.lke.widget;

import android.view.View;

import com.alvelix.lke.util.RecordInfo;

/**
 * Hears a tap on one of an order row's buttons; id is the tapped button's view id.
 */
public interface OrderActionListener {
    /**
     * orderId is passed beside order; nothing here requires it to equal order.getId().
     */
    void onOrderAction(View item, View parent, int position, int id, String orderId, RecordInfo order);
}
