package com.alvelix.lke.view;

import android.support.v4.view.ViewPager;

public class PageChangeHelper {

    public interface PageChangeListener extends ViewPager.OnPageChangeListener {
    }
}
