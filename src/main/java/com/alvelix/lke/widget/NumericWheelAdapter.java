/*
 * Wheel adapter over the consecutive integers from minValue to maxValue, each optionally followed
 * by a label.
 */
package com.alvelix.lke.widget;

import android.content.Context;

public class NumericWheelAdapter extends WheelView.Adapter {
    private int minValue;
    private int maxValue;
    private String label;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String textAddition) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.label = textAddition;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int getItemsCount() {
        // Both ends count: 1 to 12 gives 12 items.
        return maxValue - minValue + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        // Index 5 with minValue 1990 and label 年 gives 1995年; a null label adds nothing.
        return (minValue + index) + (label == null ? "" : label);
    }
}
