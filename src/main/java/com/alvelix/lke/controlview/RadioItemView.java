/*
 * One selectable row showing an Area's value as its label beside a choice icon in its selected or
 * unselected state. setStatus swaps the icon later, and the Area's key and value are read back
 * through getters.
 */
package com.alvelix.lke.controlview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvelix.lke.R;
import com.alvelix.lke.util.Area;

public class RadioItemView extends FrameLayout {
    private Area area;
    private ImageView statusIcon;
    /**
     * This is only the starting state; setStatus changes the icon without updating this flag.
     */
    private boolean selected;

    public Area getArea() {
        return area;
    }

    public RadioItemView(Context context, Area area, boolean selected) {
        super(context);
        this.area = area;
        this.selected = selected;
        initView(context);
    }
    
    private void initView(Context context) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.select_radio_item, this);
        TextView label = convertView.findViewById(R.id.radio_lable);
        this.statusIcon = convertView.findViewById(R.id.radio_status);
        label.setText(area.getValue());
        this.statusIcon.setImageResource(selected ? R.mipmap.btn_choice_sel : R.mipmap.btn_choice);
    }
    
    /**
     * Changes only the icon; the stored selected flag and the Area stay as they were.
     */
    public void setStatus(boolean status) {
        statusIcon.setImageResource(status ? R.mipmap.btn_choice_sel : R.mipmap.btn_choice);
    }

    public String getKey() {
        return area.getKey();
    }

    public String getValue() {
        return area.getValue();
    }
}
