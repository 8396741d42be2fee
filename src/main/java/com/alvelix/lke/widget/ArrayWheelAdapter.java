/*
 * Wheel adapter whose items are the elements of an array, shown by toString.
 */
package com.alvelix.lke.widget;

import android.content.Context;

public class ArrayWheelAdapter<T> extends WheelView.Adapter {
    private T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        // A null element throws here.
        return items[index].toString();
    }
}
