/*
 * A toolbar item that opens SiteMailActivity when tapped. Each time it is attached to a window it
 * asks ApiService for the unread site-mail count, then sets the badge text and shows the badge
 * only when the count is above zero.
 */
package com.alvelix.lke.controlview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvelix.lke.R;
import com.alvelix.lke.SiteMailActivity;
import com.alvelix.lke.network.ApiService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The toolbar's site-mail icon with its unread count, asked again each time it is attached.
 * Only style 0 exists.
 */
public class TitleBarView extends RelativeLayout {

    private TextView numText;

    public TitleBarView(Context context, int style) {
        super(context);
        // Toolbar.LayoutParams with END gravity puts the item at the trailing end of the toolbar,
        // centred vertically.
        setLayoutParams(new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
        inflate(context, R.layout.titlebar, this);
        numText = findViewById(R.id.titlebar_num);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), SiteMailActivity.class));
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The view has to be created with an Activity context; any other context fails this cast.
        new ApiService().getSiteMailNotReadNum((Activity) getContext(), new ApiService.ApiCallback() {
            @Override
            public void onResult(boolean success, String message, JSONObject json) {
                // A failed request, a false Result or a missing key all leave the count at zero,
                // which hides the badge.
                int num = 0;
                if (success) {
                    try {
                        if (json.getBoolean("Result")) {
                            num = json.getInt("num");
                        }
                    } catch (JSONException e) {
                    }
                }
                // The text is set even when the badge is hidden, so it never keeps an old count.
                numText.setText(String.valueOf(num));
                numText.setVisibility(num > 0 ? VISIBLE : GONE);
            }
        });
    }
}
