/*
 * WheelView calls this after its current index changes, passing both indices.
 */
package com.alvelix.lke.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
