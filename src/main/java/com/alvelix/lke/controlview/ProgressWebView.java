/*
 * A WebView that shows loading progress in a thin horizontal bar over its top edge, keeps link
 * navigation inside itself, and forwards scroll changes to an optional listener. The chrome client
 * moves the bar and hides it at 100 percent, and the view client loads clicked URLs in this same
 * view.
 */
package com.alvelix.lke.controlview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.alvelix.lke.R;

public class ProgressWebView extends WebView {

    OnScrollChangedListener scrollListener;
    public ProgressBar progressBar;

    public ProgressWebView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        // The horizontal style gives a determinate bar whose value onProgressChanged sets.
        progressBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        // These AbsoluteLayout params put the bar at x 0, y 0, full width and 8 pixels tall,
        // because WebView lays out its children absolutely.
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 8, 0, 0));

        Drawable drawable = context.getResources().getDrawable(R.drawable.progress_bar_states);
        progressBar.setProgressDrawable(drawable);
        addView(progressBar);

        setWebChromeClient(new ProgressChromeClient());

        setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A non-empty URL is loaded in this view and reported as handled. An empty URL
                // returns false so the WebView handles it itself.
                if (!url.equals("")) {
                    view.loadUrl(url);
                    return true;
                } else {
                    return false;
                }
            }

            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                // From Lollipop up the requested URL is loaded in this view and reported as
                // handled. Below that it returns false and leaves loading to the WebView.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    view.loadUrl(request.getUrl().toString());
                    return true;
                }
                return false;
            }

        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Super runs first so normal scroll handling happens, then the same new and old offsets
        // are passed on.
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops the forwarding.
     */
    public void setOnCustomScrollChangeListener(OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }

    public class ProgressChromeClient extends WebChromeClient {

        public ProgressChromeClient() {
            super();
        }

        public void onProgressChanged(WebView view, int progress) {

            // At 100 the bar is hidden. Any lower value shows it again if it was hidden and sets
            // its progress, so the next page load brings the bar back.
            if (progress == 100) {
                progressBar.setVisibility(GONE);
            } else {
                if (progressBar.getVisibility() == GONE) {
                    progressBar.setVisibility(VISIBLE);
                }
                progressBar.setProgress(progress);
            }
            // Automatic image loading is switched back on at any progress callback if it was off.
            if (!view.getSettings().getLoadsImagesAutomatically()) {
                view.getSettings().setLoadsImagesAutomatically(true);
            }

            super.onProgressChanged(view, progress);
        }

    }

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
