/*
 * Builds its view once, in the constructor, through the subclass's createView, and then follows
 * the host's lifecycle calls. onResume and onPause record the page state and, when a page name was
 * given, report page start and end to MobclickAgent. Page events go to an optional listener that
 * the host sets.
 */
package com.alvelix.lke.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.alvelix.lke.controlview.CalendarOverlay;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public abstract class BasePager {

    public View rootView;
    private LayoutInflater inflater;

    public Activity activity;
    public Context context;

    private String pageName;
    /**
     * Stays null until the first onResume, so subclasses can tell a first resume from later ones;
     * after that it holds "Resume" or "Pause".
     */
    public String pageState = null;
    public boolean loaded = false;
    public CalendarOverlay pageHelper;

    public View getRootView() {
        return rootView;
    }

    public abstract View createView(LayoutInflater inflater);

    public void onDestroy() {

    }

    public void onParams(HashMap<String, String> params) {

    }

    public BasePager(Context context, String pageName) {
        this.pageName = pageName;
        this.context = context;
        this.activity = (Activity) context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // createView runs before the subclass's own field initializers, so it can use context and
        // activity, but any subclass field with an initializer is reset after it returns.
        rootView = createView(inflater);
    }

    public void onPause() {
        pageState = "Pause";
        if (pageName != null) {
            MobclickAgent.onPageEnd(pageName);
        }

    }

    public void onResume() {

        pageState = "Resume";
        if (pageName != null) {
            MobclickAgent.onPageStart(pageName);
        }
    }

    private OnPageEventListener eventListener;

    public interface OnPageEventListener {
        public void trackEvent(String name, int id, HashMap<String, String> values);
    }

    public void setEventListener(OnPageEventListener l) {
        this.eventListener = l;
    }

    /**
     * Does nothing when no listener has been set.
     */
    public void trackEvent(String name, int id, HashMap<String, String> values) {
        if (eventListener != null) {
            eventListener.trackEvent(name, id, values);
        }
    }

}
