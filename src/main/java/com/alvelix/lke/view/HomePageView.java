/*
 * Builds the home pager view: a toolbar carrying a TitleBarView and four entry views whose taps
 * call trackEvent with a tab number.
 */
package com.alvelix.lke.view;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;

import com.alvelix.lke.R;
import com.alvelix.lke.controlview.TitleBarView;

// 首页：每个入口切到对应的标签页（4 为商城）
public class HomePageView extends BasePager {

    public HomePageView(Context context) {
        super(context, "HomePageView");
    }

    @Override
    public View createView(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.pager_homepage, null);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // Clears the toolbar's default title so it does not show next to the added TitleBarView.
        toolbar.setTitle("");
        toolbar.addView(new TitleBarView(context, 0));

        int[] entries = new int[]{R.id.home_calendar, R.id.home_boy, R.id.home_res, R.id.home_shop};
        for (int i = 0; i < entries.length; i++) {
            // Entries map to 1 through 4 in array order, so home_shop gives 4; the final copy lets
            // each listener keep its own number.
            final int tab = i + 1;
            rootView.findViewById(entries[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackEvent("Intent_ViewPager", tab, null);
                }
            });
        }
        return rootView;
    }
}
