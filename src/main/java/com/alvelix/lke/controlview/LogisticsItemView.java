/*
 * Builds one entry of a logistics timeline by inflating the row into this FrameLayout and filling
 * it from a JSON object's "remark" and "time" strings. The first entry gets the top point image
 * and green text, and every other entry gets the plain point and grey text.
 */
package com.alvelix.lke.controlview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvelix.lke.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LogisticsItemView extends FrameLayout {

    static class ViewHolder {
        public ImageView pointImage;
        public TextView remarkText;
        public TextView timeText;
    }

    public LogisticsItemView(Context context, JSONObject item, boolean isFirst) {
        super(context);
        bindData(context, item, isFirst);
    }

    private void bindData(Context context, JSONObject item, boolean isFirst) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.logisticslist_item, this);
        ViewHolder holder = new ViewHolder();
        holder.pointImage = convertView.findViewById(R.id.lpoint);
        holder.remarkText = convertView.findViewById(R.id.remark);
        holder.timeText = convertView.findViewById(R.id.time);

        // The point image is set before the JSON reads, so a missing key still leaves the correct
        // icon. A missing "remark" sets neither text, while a missing "time" leaves the remark set
        // but uncoloured, since the exception skips the colour step.
        try {
            holder.pointImage.setImageResource(isFirst ? R.mipmap.logistics_point_top : R.mipmap.logistics_point);
            holder.remarkText.setText(item.getString("remark"));
            holder.timeText.setText(item.getString("time"));
            if (isFirst) {
                // Green (39, 171, 87) marks the first entry.
                holder.remarkText.setTextColor(Color.rgb(39, 171, 87));
                holder.timeText.setTextColor(Color.rgb(39, 171, 87));
            } else {
                // Grey (151, 151, 151) is used for every entry after the first.
                holder.remarkText.setTextColor(Color.rgb(151, 151, 151));
                holder.timeText.setTextColor(Color.rgb(151, 151, 151));
            }
        } catch (JSONException e) {
            return;
        }
    }
}
