/*
 * Belongs to one page's root layout. updateOverlay adds a UseCodeBanner at anchorView while no use
 * code is held and removes it once one is; then, in either case, it asks ProbaService to refresh
 * the global data and the chance text. The banner's change listener calls updateOverlay again, so
 * a code entered in the banner makes the banner go away and reloads the figures.
 */
package com.alvelix.lke.controlview;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.network.ApiService;
import com.alvelix.lke.network.ProbaService;

/**
 * Keeps the use-code banner on a page while no use code is held, and refreshes the global data
 * and the boy chance shown in the given TextView (none when null).
 */
public class CalendarOverlay {

    private ApiService apiService;
    private RelativeLayout root;
    private View anchorView;
    private UseCodeBanner banner;
    /**
     * One service kept across calls for this overlay's lifetime.
     */
    private ProbaService probaService = new ProbaService();

    public CalendarOverlay(ApiService apiService, RelativeLayout root, View anchorView) {
        this.apiService = apiService;
        this.root = root;
        this.anchorView = anchorView;
    }

    public void updateOverlay(final Activity activity, final TextView probaText) {
        if (!ApplicationController.getInstance().hasUseCode()) {
            // The null check keeps repeated calls from adding a second banner.
            if (banner == null) {
                banner = new UseCodeBanner(activity, activity, anchorView);
                banner.setOnChangeListener(new UseCodeBanner.OnUseCodeChangeListener() {
                    @Override
                    public void onChanged(boolean verified) {
                        updateOverlay(activity, probaText);
                    }
                });
                root.addView(banner);
            }
        } else if (banner != null) {
            root.removeView(banner);
            // Dropped, so that a later call can add a fresh banner if the code is deleted.
            banner = null;
        }
        probaService.refreshGlobalData(activity, apiService);
        probaService.loadProbaData(apiService, activity, probaText, -1, null);
    }
}
