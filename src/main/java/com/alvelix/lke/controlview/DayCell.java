/*
 * A calendar day cell: a RelativeLayout with a text label at the top and a small icon centred
 * below it, built at construction and given an equal-weight share of a horizontal LinearLayout
 * row. All drawing reads the CycleState held in dayInfo. refresh applies the note text,
 * density-dependent padding, colours and the start/end icon. setDayChecked changes only the
 * checked flag and recolours without touching the icon or padding. setDayInfo swaps the state
 * object but draws nothing until refresh is called.
 */
package com.alvelix.lke.controlview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvelix.lke.R;
import com.alvelix.lke.util.CycleState;
import com.alvelix.lke.util.RequestHelper;

/**
 * 一个日期格自定义控件.
 *
 */
@SuppressLint("ViewConstructor")
public class DayCell extends RelativeLayout {

    /**
     * Kept so initViews can create the child views with the same context.
     */
    private Context context;
    /**
     * The state being drawn; setDayChecked mutates this object in place, so any other holder of it
     * sees the change.
     */
    private CycleState dayInfo;
    private TextView dayLabel;
    private ImageView dayIcon;
    /**
     * Screen density in dpi; values above 0 and below 320 select the smaller label padding in
     * refresh.
     */
    private int densityDpi;
    /**
     * Row index supplied by the creator; the cell itself only returns it from getRow.
     */
    private int row;

    /**
     * Children are built immediately, so until refresh runs the cell shows a grey "0" with the
     * start icon.
     */
    public DayCell(Context context, CycleState dayInfo, int row, int densityDpi) {
        super(context);
        this.context = context;
        this.dayInfo = dayInfo;
        this.densityDpi = densityDpi;
        this.row = row;

        // 初始化布局.
        initViews();

    }

    private void initViews() {

        // 设置参数.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        // Width 0 with weight 1 makes a horizontal LinearLayout parent split the row equally among
        // cells; these params only take effect under a LinearLayout.
        setLayoutParams(param);
        // The label needs an id so the icon's BELOW rule can anchor to it; without one the icon
        // would not sit under the label.
        int dayid = RequestHelper.generateViewId();
        dayLabel = new TextView(this.context);
        dayLabel.setId(dayid);
        RelativeLayout.LayoutParams param_textview = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 10 px bottom margin keeps the icon from touching the label.
        param_textview.setMargins(0, 0, 0, 10);
        param_textview.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        param_textview.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        dayLabel.setLayoutParams(param_textview);
        dayLabel.setText("0");
        dayLabel.setTextColor(Color.rgb(0xd0, 0xca, 0xca));
        // The dimension is already in pixels, so the size is set with COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_28_dip));
        dayLabel.setGravity(Gravity.CENTER);
        addView(dayLabel);

        dayIcon = new ImageView(this.context);
        RelativeLayout.LayoutParams param_img = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param_img.addRule(RelativeLayout.BELOW, dayid);
        param_img.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        dayIcon.setLayoutParams(param_img);
        // Placeholder image; setstyle(true) later picks start, end or hides it.
        dayIcon.setImageResource(R.drawable.day_icon_start_small);
        addView(dayIcon);

    }

    /**
     * Shows the note text, pads the label per screen density and note length, then applies colours
     * and the icon. Call it after setDayInfo so the new state is drawn.
     */
    public void refresh() {
        // getNote must not return null, since the equals and length calls below would throw.
        dayLabel.setText(dayInfo.getNote());

        // Densities below xhdpi (320 dpi) use smaller padding. A density of 0 or less counts as a
        // normal screen.
        if (densityDpi < DisplayMetrics.DENSITY_XHIGH && densityDpi > 0) {
            // "今" gets narrower padding than other one-character notes, and longer notes get the
            // least; for example note "15" at 240 dpi has length 2 and gets 12, 9, 12, 9.
            if (dayInfo.getNote().equals("今")) {
                dayLabel.setPadding(13, 9, 13, 9);
            } else {
                if (dayInfo.getNote().length() == 1) {
                    dayLabel.setPadding(18, 9, 18, 9);
                } else {
                    dayLabel.setPadding(12, 9, 12, 9);
                }
            }
        } else {
            if (dayInfo.getNote().equals("今")) {
                dayLabel.setPadding(17, 12, 17, 12);
            } else {
                if (dayInfo.getNote().length() == 1) {
                    dayLabel.setPadding(23, 12, 23, 12);
                } else {
                    dayLabel.setPadding(16, 12, 16, 12);
                }
            }
        }
        // true so the icon is updated as well as the colours.
        setstyle(true);
    }

    /**
     * Marks are checked in the order red, pink, violet, light violet, then active, and the first
     * match wins; checked selects the ring variant. With isfirstRefresh false the icon is left
     * unchanged.
     */
    private void setstyle(boolean isfirstRefresh) {
        if (dayInfo.hasRedMark()) {
            if (dayInfo.isChecked()) {
                dayLabel.setBackgroundResource(R.drawable.red_circle_ring);
            } else {
                dayLabel.setBackgroundResource(R.drawable.red_circle);
            }
            dayLabel.setTextColor(Color.WHITE);
        } else if (dayInfo.hasPinkMark()) {
            if (dayInfo.isChecked()) {
                dayLabel.setBackgroundResource(R.drawable.pink_circle_ring);
            } else {
                dayLabel.setBackgroundResource(R.drawable.pink_circle);
            }

            dayLabel.setTextColor(Color.WHITE);
        } else if (dayInfo.hasVioletMark()) {
            if (dayInfo.isChecked()) {
                dayLabel.setBackgroundResource(R.drawable.violet_circle_ring);
            } else {
                dayLabel.setBackgroundResource(R.drawable.violet_circle);
            }

            dayLabel.setTextColor(Color.WHITE);
        } else if (dayInfo.hasLightVioletMark()) {
            if (dayInfo.isChecked()) {
                dayLabel.setBackgroundResource(R.drawable.violetlight_circle_ring);
            } else {
                dayLabel.setBackgroundResource(R.drawable.violetlight_circle);
            }

            dayLabel.setTextColor(Color.WHITE);
        } else if (dayInfo.isActive()) {
            // An active day shows a light-blue fill with white text when checked, otherwise a
            // white circle with black text.
            if (dayInfo.isChecked()) {
                dayLabel.setBackgroundResource(R.drawable.ligthbue_circle);
            } else {
                dayLabel.setBackgroundResource(R.drawable.white_circle);
            }

            if (dayInfo.isChecked()) {
                dayLabel.setTextColor(Color.WHITE);
            } else {
                dayLabel.setTextColor(Color.BLACK);
            }

        } else {
            // Neither marked nor active: white circle with the same grey text colour the label
            // starts with.
            dayLabel.setBackgroundResource(R.drawable.white_circle);
            dayLabel.setTextColor(Color.rgb(0xd0, 0xca, 0xca));
        }

        if (isfirstRefresh) {
            // If a day is both start and end, the start icon wins.
            if (dayInfo.isStartDay()) {
                dayIcon.setImageResource(R.drawable.day_icon_start_small);
                dayIcon.setVisibility(View.VISIBLE);
            } else if (dayInfo.isEndDay()) {
                dayIcon.setImageResource(R.drawable.day_icon_end_small);
                dayIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so this cell stays as tall as
                // cells that show an icon.
                dayIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only stores the new state; call refresh afterwards to draw it.
     */
    public void setDayInfo(CycleState dayInfo) {
        this.dayInfo = dayInfo;
    }

    public CycleState getDayInfo() {
        return this.dayInfo;
    }

    public int getRow() {
        return row;
    }

    public void setDayChecked(boolean checked) {
        // Recolours at once, but padding and icon stay as the last refresh left them.
        this.dayInfo.setChecked(checked);
        setstyle(false);
    }

}
