/*
 * Rebuilds five TextView children from the adapter on every change, with the current item in the
 * middle and blank rows past either end. A drag turns distance into whole item steps;
 * setCurrentItem clamps the result and notifies listeners, and dispatchDraw frames the middle
 * child with two lines. setViewAdapter must come before setCurrentItem or any drag, since both use
 * the adapter.
 */
package com.alvelix.lke.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain wheel: shows the current item with two items above and below it, and a vertical drag
 * moves the current item by whole items.
 */
public class WheelView extends LinearLayout {
    /**
     * Gives five rows in all; the middle child index and the row height both follow from it.
     */
    private static final int SIDE_ITEMS = 2;

    private Adapter adapter;
    /**
     * Starts at 0 and is not reset by setViewAdapter; only setCurrentItem clamps it.
     */
    private int currentItem;
    /**
     * Y at the last consumed step, not the last event, so a part-step drag carries over.
     */
    private float lastY;
    private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();
    private final Paint linePaint = new Paint();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        linePaint.setColor(Color.rgb(0xcc, 0xcc, 0xcc));
    }

    public void setViewAdapter(Adapter adapter) {
        this.adapter = adapter;
        refresh();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    public void setCurrentItem(int index, boolean animated) {
        // With 10 items, 12 becomes 9 and -3 becomes 0; an empty adapter gives 0.
        index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        // Returns before refresh, so listeners hear only real changes.
        if (index == currentItem)
            return;
        int old = currentItem;
        currentItem = index;
        refresh();
        for (OnWheelChangedListener listener : listeners)
            listener.onChanged(this, old, index);
    }

    public void addChangedListener(OnWheelChangedListener listener) {
        listeners.add(listener);
    }

    private void refresh() {
        removeAllViews();
        // At item 0 the indices run -2 to 2, so the top two rows are blank.
        for (int i = currentItem - SIDE_ITEMS; i <= currentItem + SIDE_ITEMS; i++) {
            TextView item = adapter.getItem(i);
            if (i != currentItem)
                item.setAlpha(0.4f);
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Child 2 is the current item because refresh adds rows from currentItem - 2 upward.
        View current = getChildAt(SIDE_ITEMS);
        if (current != null) {
            canvas.drawLine(0, current.getTop(), getWidth(), current.getTop(), linePaint);
            canvas.drawLine(0, current.getBottom(), getWidth(), current.getBottom(), linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float itemHeight = (float) getHeight() / (SIDE_ITEMS * 2 + 1);
            // With height 250 each row is 50; a move from y 300 to 190 gives 110 / 50, cut to 2
            // steps, and 10 pixels carry over; moving up raises the index.
            int steps = (int) ((lastY - event.getY()) / itemHeight);
            if (steps != 0) {
                lastY -= steps * itemHeight;
                setCurrentItem(currentItem + steps);
            }
        }
        // Returning true after DOWN keeps the following MOVE events coming to this view.
        return true;
    }

    /**
     * Base of the wheel adapters: text items of one size and colour, each going through
     * configureTextView.
     */
    public static abstract class Adapter {
        protected Context context;
        /**
         * Size in sp; setters affect only item views built afterwards, which refresh creates anew.
         */
        private int textSize = 18;
        private int textColor = Color.BLACK;

        protected Adapter(Context context) {
            this.context = context;
        }

        public abstract int getItemsCount();

        public abstract CharSequence getItemText(int index);

        public void setTextSize(int textSize) {
            this.textSize = textSize;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        protected void configureTextView(TextView view) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            view.setTextColor(textColor);
            view.setGravity(Gravity.CENTER);
            view.setSingleLine();
        }

        /** The view of an item; an index outside the items gives an empty line. */
        TextView getItem(int index) {
            TextView view = new TextView(context);
            // Bounds are checked here, so getItemText only sees valid indices.
            view.setText(index >= 0 && index < getItemsCount() ? getItemText(index) : "");
            configureTextView(view);
            return view;
        }
    }
}
