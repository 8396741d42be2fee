package com.alvelix.lke.a;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvelix.lke.controlview.WebLoadErrorView;

/**
 * Chrome client of the app's web pages: moves the progress bar, shows the page through its
 * WebLoadErrorView once loaded, and puts the page title in the title view. The injected name and
 * class (CallbackHolder) declare no method, so the page makes no call into the app.
 */
public class BridgeChromeClient extends WebChromeClient {

    private ProgressBar progress;
    private TextView title;
    private WebLoadErrorView errorView;

    /**
     * The injected name and class are not stored or used.
     */
    public BridgeChromeClient(String injectedName, Class injectedClass, ProgressBar progress, TextView title) {
        this.progress = progress;
        this.title = title;
    }

    public void setErrorView(WebLoadErrorView errorView) {
        this.errorView = errorView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (progress != null) {
            progress.setProgress(newProgress);
        }
        // Fires on every report of 100, which can happen more than once per load. The page stays
        // hidden until then.
        if (newProgress == 100 && errorView != null) {
            errorView.showWebView();
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // The title view is optional; null skips the title update.
        if (this.title != null) {
            this.title.setText(title);
        }
        super.onReceivedTitle(view, title);
    }
}
