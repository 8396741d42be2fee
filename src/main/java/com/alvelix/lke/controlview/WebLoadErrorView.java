/*
 * Shows loading and error states that stand in for a WebView while it loads a page. After
 * setWebView supplies the view and URL, showLoading hides the WebView and starts a page load with
 * extra request data, showWebView reveals the page and stops the animation, and showError shows
 * the message and a reload text. Tapping reload runs showLoading again while the animation exists,
 * and otherwise only asks the reload listener. release stops the animation and drops the view
 * references.
 */
package com.alvelix.lke.controlview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvelix.lke.R;
import com.alvelix.lke.util.RequestHelper;

public class WebLoadErrorView extends RelativeLayout {

	private AnimationDrawable loadingAnim;
	private TextView errText;
	private TextView reloadText;
	private ImageView loadingIcon;
	private Context context;
	private WebView webView;
	private String url;
	public interface OnReloadListener{
		void onReload();
	}
	private OnReloadListener reloadListener;

	/**
	 * The one-argument form builds the view with the loading icon.
	 */
	public WebLoadErrorView(Context context) {
		super(context);
		this.init(context);
	}

	public WebLoadErrorView(Context context, boolean withIcon) {
		super(context);
		this.initViews(context, withIcon);
	}

	private void init(Context context) {
		this.initViews(context, true);
	}

	/**
	 * The layout is inflated into this view itself. Without the icon, loadingIcon and loadingAnim
	 * stay null, which makes reload clicks go to the listener.
	 */
	private void initViews(Context context, boolean withIcon) {
		this.context = context;
		View v = LayoutInflater.from(context).inflate(R.layout.web_loaderr,
				this);
		errText = v.findViewById(R.id.loaderr);
		reloadText = v.findViewById(R.id.reload);
		reloadText.setOnClickListener(new ReloadClickListener());
		if (withIcon) {
			loadingIcon = v.findViewById(R.id.loadingicon);
			loadingIcon.setBackgroundResource(R.drawable.loadingicon);
			this.loadingAnim = (AnimationDrawable) loadingIcon.getBackground();
		}
	}

	public void setWebView(WebView webView,String url) {
		this.webView = webView;
		this.url=url;
	}

	public void showLoading() {
		errText.setVisibility(View.GONE);
		reloadText.setVisibility(View.GONE);
		if (loadingAnim != null) {
			this.loadingAnim.start();
		}
		if (this.loadingIcon != null) {
			this.loadingIcon.setVisibility(View.VISIBLE);
		}
		// With no WebView set, only the visible state changes and nothing is loaded. The context
		// is cast to Activity for the request data, so the view must be built with an Activity
		// context for this to work.
		if (this.webView != null) {
			this.webView.setVisibility(View.GONE);
			this.webView.loadUrl(url, RequestHelper.buildBaseParams((Activity)context,url));
		}
	}

	public void showWebView() {
		if (webView != null) {
			webView.setVisibility(View.VISIBLE);
		}
		if (loadingAnim != null) {
			loadingAnim.stop();
		}
		if (loadingIcon != null) {
			loadingIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * The WebView's visibility is left as showLoading set it, so it stays hidden behind the error.
	 */
	public void showError() {
		errText.setVisibility(View.VISIBLE);
		reloadText.setVisibility(View.VISIBLE);
		if (loadingAnim != null) {
			loadingAnim.stop();
		}
		if (this.loadingIcon != null) {
			this.loadingIcon.setVisibility(View.GONE);
		}
	}

	public void setErrText(String errText) {
		this.errText.setText(errText);
	}

	/**
	 * After this, errText and reloadText are null, so showLoading, showError and setErrText need
	 * to be called before release. A null loadingAnim also sends later reload taps to the
	 * listener.
	 */
	public void release() {
		if (loadingAnim != null) {
			if (loadingAnim.isRunning()) {
				loadingAnim.stop();
			}
			loadingAnim = null;
		}
		if (loadingIcon != null) {
			loadingIcon = null;
		}
		this.errText = null;
		this.reloadText = null;
	}
	
	public void setOnReLoadListener(OnReloadListener reloadListener){
		this.reloadListener=reloadListener;
	}
	
	private void notifyReload(){
		if (this.reloadListener!=null){
			this.reloadListener.onReload();
		}
	}

	class ReloadClickListener implements OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.reload:
				if (loadingAnim == null) {
					notifyReload();
				} else {
					showLoading();
				}
				break;
			}
		}
	}

}
