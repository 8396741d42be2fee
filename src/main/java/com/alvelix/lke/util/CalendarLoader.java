/*
 * Builds twelve calendar month views in the background and hands them to the loader framework.
 * buildViews reads today's date, marks, events and the ovulation date from the DataSource and
 * refreshes each CalendarView with them, stepping one month at a time. reload sets a flag that the
 * next buildViews clears, and onStartLoading forces a load.
 */
package com.alvelix.lke.util;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.view.View;

import com.alvelix.lke.controlview.CalendarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalendarLoader extends AsyncTaskLoader {

    DataSource source;
    private boolean resetRequested=false;

    public interface DataSource{
        public boolean isReady();
        public int[] getTodayDate();
        public List<View> getViews();
        public ArrayList getMarks();
        public HashMap<String,ArrayList> getEventMap();
        public String getOvulationDate();
    }

    public CalendarLoader(Context context,DataSource source) {
        super(context);
        this.source=source;
    }

    public void reload() {
        resetRequested=true;
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        return buildViews();
    }

    /**
     * getViews must return at least twelve items, each a CalendarView, or get(i) or the cast
     * throws; getTodayDate must have at least four entries.
     */
    public List<View> buildViews() {
        // A reload request yields a single empty result
        if(resetRequested) {
            resetRequested=false;
            return null;
        }
        boolean access=source.isReady();
        int[] today = source.getTodayDate();
        // Loading proceeds when the source is ready or when today[3] equals 1, letting that
        // flag override an unready source.
        if (  !access && today[3] != 1) {
            return null;
        }

        List<View> views = source.getViews();
        ArrayList marks = source.getMarks();
        HashMap<String, ArrayList> eventMap = source.getEventMap();
        String ovulationDate = source.getOvulationDate();

        // Twelve consecutive months, starting five months before today's month
        int[] month = DateUtils.shiftMonthsBack(today[0], today[1], 1, 5);
        for (int i = 0; i < 12; i++) {
            CalendarView view = (CalendarView) views.get(i);
            view.refresh(today[0], today[1], today[2], month[0], month[1], ovulationDate, eventMap, marks);
            // Day stays 1, so the month step never clamps the day; only year and month reach
            // refresh.
            month = DateUtils.shiftMonthsForward(month[0], month[1], 1, 1);
        }
        return views;
    }

    @Override
    public void deliverResult(Object result) {
        // A null from buildViews passes through here unchanged.
        deliverViews((List) result);
    }

    public void deliverViews(List<View> views) {
        super.deliverResult(views);
    }

    @Override
    protected void onStartLoading() {
        // Each start runs a fresh load; no earlier result is reused.
        super.forceLoad();
    }

    @Override
    protected void onStopLoading() {
        super.cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
    }
}
