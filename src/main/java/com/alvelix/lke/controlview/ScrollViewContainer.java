/*
 * Two-page container: its first child sits above its second, and offsetY shifts both, from 0
 * (first child at the top) to -contentHeight (second child moved up into view). The children's
 * touch listeners record whether each one is scrolled to the edge that faces the other page.
 * dispatchTouchEvent then drags offsetY with the finger, and on release it picks a direction and
 * starts a ScrollTimer whose ticks run scrollHandler until offsetY reaches an end. openState
 * records which page is showing (0 top, 1 bottom), animState records the animation (0 toward the
 * bottom page, 1 toward the top, 2 none), and layout is redone from offsetY after every change.
 */
package com.alvelix.lke.controlview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alvelix.lke.R;

import java.util.Timer;
import java.util.TimerTask;

public class ScrollViewContainer extends RelativeLayout {
    private View topView;
    private View bottomView;
    private int contentWidth;
    private int contentHeight;
    /**
     * Set once the first measure has cached the sizes and children; later size changes are not
     * picked up.
     */
    private boolean measured = false;
    private float offsetY;

    public ScrollViewContainer(Context context) {
        super(context);
        initScroller();
    }

    public ScrollViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    public ScrollViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScroller();
    }

    /**
     * Starts the animation back toward the top view. An offsetY of exactly 0 is forced to 1
     * because the handler does not move offsetY while it is 0.
     */
    public void expand() {
        if (offsetY == 0)
            offsetY = 1;
        animState = 1;
        autoScroller.start(2);
    }

    private int animState = 2; // 无动画
    private int openState = 0;
    /**
     * Checked both when the bottom child's touch listener runs and again on each move before
     * dragging from the bottom page.
     */
    private boolean canBottomViewTouch = true;
    private boolean topPullEnabled;
    private boolean bottomPullEnabled;
    private ScrollChangeListener onChangeListener;

    private ScrollTimer autoScroller;
    /**
     * Runs on the thread that created the view and moves offsetY by 6.5 px for each timer tick
     * until it reaches 0 or −contentHeight. The timer stops on the tick after that, once animState
     * is 2, at either end.
     */
    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (offsetY != 0 || animState == 2) {
                if (animState == 0) { // 正在关闭
                    offsetY -= 6.5F;
                    if (offsetY <= -contentHeight) {
                        offsetY = -contentHeight;
                        animState = 2;
                        openState = 1;
                    }
                } else if (animState == 1) { // 正在展开
                    offsetY += 6.5F;
                    if (offsetY >= 0) {
                        offsetY = 0;
                        animState = 2;
                        openState = 0;
                    }
                } else {
                    autoScroller.stop();
                }
            }

            // Layout is requested on every tick, including the one that stops the timer, so
            // onLayout repositions both children from the latest offsetY.
            requestLayout();
        }
    };

    private void initScroller() {
        autoScroller = new ScrollTimer(scrollHandler);
    }

    private VelocityTracker velocityTracker;
    private float lastY;
    private OnTouchListener topTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ScrollView sv = (ScrollView) v;
            // The top child counts as scrolled to its bottom when scrollY equals its content
            // height minus its viewport height, and pulling is armed only while the top page is
            // showing. Returning false leaves the event to the ScrollView itself.
            if ((sv.getScrollY() == ((sv).getChildAt(0).getMeasuredHeight() - sv.getMeasuredHeight())) && (openState == 0))
                topPullEnabled = true;
            else
                topPullEnabled = false;
            return false;
        }
    };

    private OnTouchListener bottomTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The child with id websv is cast to LinearLayout and also honours canBottomViewTouch;
            // any other bottom child must be a ScrollView, or the cast fails.
            if(v.getId()==R.id.websv) {
                LinearLayout sv = (LinearLayout) v;
                if ((sv.getScrollY() == 0) && (openState == 1))
                    bottomPullEnabled = canBottomViewTouch;
                else
                    bottomPullEnabled = false;
            }   else {
                ScrollView sv = (ScrollView) v;
                if ((sv.getScrollY() == 0) && (openState == 1))
                    bottomPullEnabled = true;
                else
                    bottomPullEnabled = false;
            }
            return false;
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The tracker is reused across gestures and only cleared on a new press.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                lastY = ev.getY();
                velocityTracker.addMovement(ev);

                // Reset so that each gesture starts out able to drag the container.
                pendingMoves = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(ev);
                // Dragging happens only while pendingMoves is 0. Once a move arrives that is not a
                // pull, pendingMoves turns positive and stays so until the next press, so a
                // gesture that began as child scrolling never turns into a container drag.
                if (topPullEnabled && (openState == 0) && pendingMoves == 0) {
                    // 上面的topView滚动到底，上拉
                    offsetY += ev.getY() - lastY;
                    if (offsetY > 0) {
                        offsetY = 0;
                        openState=0 ;
                    } else if (offsetY < -contentHeight) {
                        offsetY = -contentHeight;
                        openState=1 ;
                    }
                    // Past 8 px of drag, the child receives the event as ACTION_CANCEL and stops
                    // scrolling while the container moves. Example: a finger moving up 10 px from
                    // rest gives offsetY -10 and cancels.
                    if (offsetY < -8)
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                } else if (bottomPullEnabled && canBottomViewTouch && (openState == 1) && pendingMoves == 0) {
                    // 下面bottomView到顶，下拉
                    offsetY += ev.getY() - lastY;
                    if (offsetY < -contentHeight) {
                        offsetY = -contentHeight;
                        openState=1 ;
                    } else if (offsetY > 0) {
                        offsetY = 0;
                        openState=0 ;
                    }
                    // The same rule from the bottom end: more than 8 px above -contentHeight
                    // cancels the child's event.
                    if (offsetY > 8 - contentHeight)
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                } else {
                    // From -1, set on a pointer change, this brings the count back to 0, so
                    // exactly one move is skipped before dragging resumes, while lastY jumps to
                    // the new pointer position.
                    pendingMoves++;
                }
                // lastY follows every move, whether dragging or not, so the next drag step uses
                // only that move's delta.
                lastY = ev.getY();

                requestLayout();
                break;
            case MotionEvent.ACTION_UP:
                lastY = ev.getY();
                velocityTracker.addMovement(ev);
                // Units of 700 ms, so the 500 threshold below is in pixels per 700 ms.
                velocityTracker.computeCurrentVelocity(700);
                float vy = velocityTracker.getYVelocity();

                // A release exactly at either end starts no animation and sends no notification.
                if (offsetY != 0 && offsetY != -contentHeight) {
                    if (Math.abs(vy) < 500) {
                        // For slow releases the else-if is always true when it is reached, since
                        // offsetY > -0.4h already exceeds -0.5h. A release at or past 40% of the
                        // height goes to the bottom page, and anything less returns to the top.
                        // Example: height 1000, released slowly at -300 gives animState 1, about
                        // 47 ticks of 6.5 px back to 0.
                        if (offsetY <= -contentHeight * 0.4) {
                            animState = 0;
                        } else if (offsetY > -contentHeight / 2) {
                            animState = 1;
                        }
                    } else {
                        // Fast releases follow the finger: an upward fling (negative velocity)
                        // goes to the bottom page, a downward one to the top.
                        if (vy < 0) {
                            animState = 0;
                        } else {
                            animState = 1;
                        }
                    }
                    autoScroller.start(2);
                    // The listener receives animState, the direction just chosen (0 or 1), not the
                    // final openState.
                    notifyChange();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Another finger going down or up makes the next move skip dragging; see
                // pendingMoves++ above.
                pendingMoves = -1;
                break;
        }

        // Children always receive the event, possibly turned into a cancel, and the container
        // claims the whole gesture by returning true.
        super.dispatchTouchEvent(ev);
        return true;
    }

    private int pendingMoves;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The top child is laid out at its measured height and the bottom child directly beneath
        // it, both shifted by offsetY truncated to int.
        topView.layout(0, (int) offsetY, contentWidth, topView.getMeasuredHeight() + (int) offsetY);
        bottomView.layout(0, topView.getMeasuredHeight() + (int) offsetY, contentWidth, topView.getMeasuredHeight() + (int) offsetY + bottomView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!measured) {
            measured = true;
            contentHeight = getMeasuredHeight();
            contentWidth = getMeasuredWidth();
            // The first two children are taken as the pages: index 0 is the top and index 1 the
            // bottom.
            topView = getChildAt(0);

            bottomView = getChildAt(1);
            bottomView.setOnTouchListener(bottomTouchListener);
            topView.setOnTouchListener(topTouchListener);
        }
    }

    //控制下面的View能否拖动整个容器
    public void setcanbottomViewTouch(boolean canbottomViewTouch) {
        this.canBottomViewTouch=canbottomViewTouch;
    }


    public interface ScrollChangeListener {
        void onPositionChanged(int state);
    }

    public void setOnChangeListener(ScrollChangeListener l) {
        onChangeListener = l;
    }

    private void notifyChange() {
        if (onChangeListener != null) {
            onChangeListener.onPositionChanged(animState);
        }
    }

    class ScrollTimer {
        private Handler handler;
        private Timer timer;
        private ScrollTimerTask timerTask;

        public ScrollTimer(Handler handler) {
            this.handler = handler;
        }

        /**
         * Cancels any running task and then posts ticks every elapseTime ms from a Timer
         * background thread, which lives only until stop().
         */
        public void start(long elapseTime) {
            if (timerTask != null) {
                timerTask.cancel();

                timerTask = null;
            }
            if (timer == null) {
                timer = new Timer();
            }
            timerTask = new ScrollTimerTask(handler);
            timer.schedule(timerTask, 0, elapseTime);
        }

        /**
         * Cancelling the Timer ends its thread, so the next start creates a new Timer.
         */
        public void stop() {
            if (timerTask != null) {
                timerTask.cancel();

                timerTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        class ScrollTimerTask extends TimerTask {
            private Handler handler;

            public ScrollTimerTask(Handler handler) {
                this.handler = handler;
            }

            @Override
            public void run() {
                // Only a signal leaves the timer thread; offsetY and layout are changed inside
                // scrollHandler.
                handler.obtainMessage().sendToTarget();
            }
        }
    }
}
