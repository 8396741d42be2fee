/*
 * On/off switch drawn from three bitmaps: an off background, an on background and a thumb. status
 * is 0 for off, 1 for on and 2 while sliding. A toggle starts a SlideAnimator on a new thread,
 * which steps thumbOffset between 10 and 62 and calls postInvalidate on each step, and onDraw
 * draws the frame that matches status. The view's size is forced to the on bitmap's size.
 */
package com.alvelix.lke.controlview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alvelix.lke.R;

public class SlideSwitch extends View {

    public interface OnSwitchChangedListener {
        public void onStatusChanged(SlideSwitch slideSwitch, int status);
    }

    private String onLabel = "打开";
    private String offLabel = "关闭";

    private int status = 0;

    private boolean autoChangeStatus = true;

    private int unusedOffset = 0;

    private int thumbOffset = 0;

    Bitmap onBitmap;
    Bitmap offBitmap;
    Bitmap thumbBitmap;

    private int switchWidth = 0;
    private int switchHeight = 0;

    private int thumbWidth = 0;

    private OnSwitchChangedListener switchListener = null;

    public SlideSwitch(Context context) {
        this(context, null);
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBitmaps();
    }

    public SlideSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadBitmaps();
    }

    private void loadBitmaps(){
        Resources r = getResources();
        offBitmap = BitmapFactory.decodeResource(r, R.drawable.bg_switch_off);
        onBitmap = BitmapFactory.decodeResource(r, R.drawable.bg_switch_on);
        thumbBitmap = BitmapFactory.decodeResource(r, R.drawable.switch_thumb);

        switchWidth = onBitmap.getWidth();
        switchHeight = onBitmap.getHeight();

        thumbWidth = thumbBitmap.getWidth();

    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Any size in the layout params is replaced by the on bitmap's size, which matches the
        // area drawImage fills, since it draws each bitmap at its own size.
        params.width = switchWidth;
        params.height = switchHeight;
        super.setLayoutParams(params);
    }

    public void setOnSwitchChangedListener(OnSwitchChangedListener l) {
        switchListener = l;
    }

    public void setStatus(boolean checked) {
        if (checked) {
            // Setting the current value again does nothing: no animation and no listener call.
            if (status != 1) {
                status = 1;
                animateToStatus();
            }
        } else {
            if (status != 0) {
                status = 0;
                animateToStatus();
            }
        }
    }

    public boolean getStatus() {
        return status == 1;
    }

    public void setAutoChangeStatus(boolean auto) {
        autoChangeStatus = auto;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP toggles, with no bounds check, so a press that slides off the switch
        // still toggles on release. Returning true for every action keeps the later events of the
        // gesture, including UP, coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (autoChangeStatus) {
                    status = status == 0 ? 1 : 0;

                    // status is flipped first, so animateToStatus slides toward the new value.
                    animateToStatus();
                }

                // The listener is also called when autoChangeStatus is false, and then it gets the
                // unchanged status.
                if (switchListener != null) {
                    switchListener.onStatusChanged(this, status);
                }
                break;
        }
        return true;
    }

    private void animateToStatus(){
        // Off slides from 62 down to 10 and on from 10 up to 62; the swap reverses the pair when
        // the new status is on.
        int to = 10;
        int from = 62;
        if(status!=0){
            int x = from;
            from = to;
            to = x;
        }
        SlideAnimator a = new SlideAnimator(from, to, 1);
        // Each call starts a new thread; the animator reaches the view only through
        // postInvalidate, which may be called from a thread other than the UI thread.
        Thread th = new Thread(a);
        th.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (status == 0) { //当前应该是关闭
            drawImage(canvas, null, null, offBitmap);
            drawImage(canvas, null, null, thumbBitmap);

            canvas.translate(thumbBitmap.getWidth(), 0);

        } else if (status == 1) { //当前应该是开启
            drawImage(canvas, null, null, onBitmap);
            int count = canvas.save();

            // The thumb is drawn at the right end, with its left edge at the background width
            // minus the thumb width.
            canvas.translate(onBitmap.getWidth() - thumbBitmap.getWidth(), 0);
            drawImage(canvas, null, null, thumbBitmap);

            canvas.restoreToCount(count);
        } else { //滑动中: the thumb at thumbOffset, which runs from 10 (off) to 62 (on)
            drawImage(canvas, null, null, thumbOffset > 35 ? onBitmap : offBitmap);
            int count = canvas.save();

            // Maps 10..62 linearly onto 0..switchWidth - thumbWidth using integer division.
            // Example: switchWidth 100, thumbWidth 40 and thumbOffset 36 give 26 * 60 / 52 = 30
            // px.
            canvas.translate((thumbOffset - 10) * (switchWidth - thumbWidth) / 52, 0);
            drawImage(canvas, null, null, thumbBitmap);

            canvas.restoreToCount(count);
        }
    }

    public void drawImage(Canvas canvas, Rect src, Rect dst, Bitmap b) {
        // A null dst draws the whole bitmap at its own size at the canvas origin; callers shift it
        // with translate beforehand.
        canvas.drawBitmap(b, src, dst != null ? dst : new Rect(0, 0, b.getWidth(), b.getHeight()), new Paint());
    }

    //滑动动画效果
    private class SlideAnimator implements Runnable {
        private int startPos;
        private int endPos;
        private int step;

        public SlideAnimator(float from, float to, int step) {
            this.startPos = (int) from;
            this.endPos = (int) to;
            this.step = step;
        }

        @Override
        public void run() {
            int pos = startPos;
            // The thumb moves 5 px per step, with a 10 ms sleep between steps.
            int ds = endPos > startPos ? 5 : -5;
            if (step == 0) {

                status = 2;
                postInvalidate();

            } else {
                pos += ds;
                // The loop stops once pos is within 5 px of the end. Example: 10 to 62 draws 15,
                // 20 … 55 (nine frames, about 90 ms); then 60 ends the loop and the thumb snaps to
                // 62.
                while (Math.abs(pos - endPos) > 5) {
                    thumbOffset = pos;
                    status = 2;
                    postInvalidate();
                    pos += ds;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                thumbOffset = endPos;
                // The final status comes from the end position: 62 gives on and 10 gives off.
                status = thumbOffset > 35 ? 1 : 0;
                postInvalidate();

            }
        }
    }
}
