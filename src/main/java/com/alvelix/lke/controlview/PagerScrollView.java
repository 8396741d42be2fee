/*
 * ScrollView that leaves horizontal swipes to its children: it takes over a touch stream only when
 * the ScrollView itself would intercept and the gesture detector also reports a scroll.
 * GestureListener counts a scroll only when it is at least as vertical as it is horizontal, so a
 * mostly sideways drag stays with the child.
 */
package com.alvelix.lke.controlview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class PagerScrollView extends ScrollView {
    private GestureDetector gestureDetector;

    public PagerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGesture();
    }

    public PagerScrollView(Context context) {
        super(context);
        initGesture();
    }

    public PagerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGesture();
    }

    private void initGesture() {
        this.gestureDetector = new GestureDetector(getContext(), new GestureListener());
        // A length of zero turns off the faded top and bottom edges.
        this.setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // item中左右滑动时，父容器不拦截事件
        return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceY) >= Math.abs(distanceX);
        }
    }
}
