/*
 * Lets the user pick a province, city and district from three chained wheels, filled from the
 * region data that RequestHelper.loadRegionData returns. That data is a province array plus city
 * and district maps keyed by parent name. Turning the province wheel rebuilds the city wheel at
 * its first entry, which in turn rebuilds the district wheel, and the chosen names and codes are
 * kept in fields that each change updates. Submit passes those six values to the registered
 * listener, and either button dismisses the popup.
 */
package com.alvelix.lke.controlview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alvelix.lke.R;
import com.alvelix.lke.util.Area;
import com.alvelix.lke.util.RequestHelper;
import com.alvelix.lke.widget.ArrayWheelAdapter;
import com.alvelix.lke.widget.OnWheelChangedListener;
import com.alvelix.lke.widget.WheelView;

import java.util.HashMap;
import java.util.Map;

public class AreaPickerPopup extends PopupWindow implements View.OnClickListener {
    /**
     * City lists keyed by province name. It starts empty so lookups still work when no region data
     * loads, and onProvinceSelected adds placeholder entries to it.
     */
    private Map<String, Area[]> cityMap = new HashMap<String, Area[]>();
    /**
     * District lists keyed by city name, always looked up with the current cityName.
     */
    private Map<String, Area[]> districtMap = new HashMap<String, Area[]>();

    private View contentView;
    private ViewFlipper flipper;
    private WheelView provinceWheel;
    private WheelView cityWheel;
    private WheelView districtWheel;
    private ImageView submitButton;
    private ImageView cancelButton;
    private Area[] provinces;

    private OnAreaSelectedListener listener;
    /**
     * Codes default to "0" and names to empty strings; these are the values reported for a level
     * that has nothing chosen.
     */
    private String provinceName = "", provinceCode = "0";
    private String cityName = "", cityCode = "0";
    private String districtName = "", districtCode = "0";

    private Activity activity;

    public AreaPickerPopup(Activity context) {
        super(context);
        activity = context;
        // A null result leaves provinces null and both maps empty. Otherwise "Province" must hold
        // an Area array and "City" and "District" must hold maps, because the casts below assume
        // those types.
        HashMap<String, Object> map = RequestHelper.loadRegionData(context);
        if (map != null) {
            provinces = (Area[]) map.get("Province");
            cityMap = (Map<String, Area[]>) map.get("City");
            districtMap = (Map<String, Area[]>) map.get("District");
        }
        setupViews();
    }

    private void setupViews() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.select_area, null);
        // The inflated layout is wrapped in a ViewFlipper, and the flipper becomes the popup's
        // content view further down.
        this.flipper = new ViewFlipper(activity);
        flipper.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.provinceWheel = contentView.findViewById(R.id.provinceview);
        this.cityWheel = contentView.findViewById(R.id.cityview);
        this.districtWheel = contentView.findViewById(R.id.districtview);
        this.submitButton = contentView.findViewById(R.id.submit);
        this.cancelButton = contentView.findViewById(R.id.cancel);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // One listener serves all three wheels. It refreshes the dependent wheels first, then
        // recomputes the district for whatever city is now current.
        OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (wheel == provinceWheel) {
                    onProvinceSelected();
                } else if (wheel == cityWheel) {
                    onCitySelected();
                } else if (wheel == districtWheel) {
                }
                // The district falls back to the first entry unless the district wheel itself moved
                if (districtMap.containsKey(cityName)) {
                    Area[] district = districtMap.get(cityName);
                    // Moving the district wheel to item 2 picks district[2]. Any province or city
                    // change picks district[0], which matches the district wheel that
                    // onCitySelected has just reset to item 0.
                    int index = (wheel == districtWheel) ? newValue : 0;
                    Area area = district[index];
                    districtName = area.getValue();
                    districtCode = area.getKey();
                } else {
                    districtName = "";
                    districtCode = "0";
                }
            }
        };

        // With no provinces the method returns here, so no adapter, listener or popup content is
        // set.
        if (this.provinces == null || this.provinces.length <= 0) {
            return;
        }

        AreaWheelAdapter<Area> provinceAdapter = new AreaWheelAdapter<Area>(activity, this.provinces);
        provinceWheel.setViewAdapter(provinceAdapter);
        provinceWheel.addChangedListener(wheelListener);
        cityWheel.addChangedListener(wheelListener);
        districtWheel.addChangedListener(wheelListener);

        // The starting state is built by calling onProvinceSelected directly. It fills the city
        // and district wheels and the province and city fields, and the block below sets the
        // district fields the same way the listener does for index 0.
        provinceWheel.setCurrentItem(0);
        onProvinceSelected();
        if (districtMap.containsKey(this.cityName)) {
            Area[] districts = districtMap.get(this.cityName);
            Area district = districts[0];

            this.districtName = district.getValue();
            this.districtCode = district.getKey();
        } else {
            this.districtName = "";
            this.districtCode = "0";
        }

        flipper.addView(contentView);
        // 100 * 60 * 1000 ms is 6,000,000 ms, one hundred minutes between flips, and the flipper
        // holds a single child.
        flipper.setFlipInterval(100 * 60 * 1000);

        setContentView(flipper);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        update();
    }

    /**
     * Reads the province under the wheel and stores its name and code. It then gives the city
     * wheel that province's cities and resets it to item 0, which cascades through onCitySelected.
     */
    private void onProvinceSelected() {
        int index = provinceWheel.getCurrentItem();
        Area area = this.provinces[index];
        this.provinceName = area.getValue();
        this.provinceCode = area.getKey();

        // Cities are looked up by the province's display name (getValue), not by its code.
        Area[] cities = this.cityMap.get(this.provinceName);
        if (cities == null || cities.length == 0) {
            // A province without cities gets one blank placeholder so the city wheel is never
            // empty; it goes into the map too, where onCitySelected looks the city up.
            cities = new Area[1];
            cities[0] = new Area("", "");
            this.cityMap.put(this.provinceName, cities);
        }
        AreaWheelAdapter<Area> adapter = new AreaWheelAdapter<Area>(activity, cities);
        cityWheel.setViewAdapter(adapter);
        cityWheel.setCurrentItem(0);
        onCitySelected();
    }

    private void onCitySelected() {
        int index = cityWheel.getCurrentItem();
        // onProvinceSelected has put a placeholder list in the map for a province without cities.
        Area city = this.cityMap.get(this.provinceName)[index];
        this.cityName = city.getValue();
        this.cityCode = city.getKey();

        // Unlike the city placeholder, this district placeholder is not put into districtMap. The
        // listener's containsKey check therefore still finds no districts and reports an empty
        // name with code "0".
        Area[] districts = this.districtMap.get(this.cityName);
        if (districts == null) {
            districts = new Area[1];
            districts[0] = new Area("", "");
        }
        AreaWheelAdapter<Area> adapter = new AreaWheelAdapter<Area>(activity, districts);
        districtWheel.setViewAdapter(adapter);
        // Resetting to item 0 keeps the district wheel aligned with the listener, which reads
        // index 0 after any change other than a district change.
        districtWheel.setCurrentItem(0);
    }

    /**
     * Flipping starts only once the popup is actually shown.
     */
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        flipper.startFlipping();
    }

    /**
     * Both buttons route here. Only submit notifies the listener, and either button closes the
     * popup.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.submit) {
            notifyAreaSelected();
        }
        dismiss();
    }

    public void setOnAreaSelectedListener(OnAreaSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is optional. Codes come first and names second, each in province, city,
     * district order.
     */
    private void notifyAreaSelected() {
        if (listener != null) {
            listener.onAreaSelected(this.provinceCode, this.cityCode, this.districtCode,
                    this.provinceName, this.cityName, this.districtName);
        }
    }

    /**
     * Gives wheel items the popup's style: text size 22, dark grey text (51, 51, 51), and a
     * sans-serif normal typeface applied after the base configuration.
     */
    private class AreaWheelAdapter<T> extends ArrayWheelAdapter<T> {
        public AreaWheelAdapter(Context context, T[] items) {
            super(context, items);
            setTextSize(22);
            setTextColor(Color.rgb(51, 51, 51));
        }

        @Override
        protected void configureTextView(final TextView itemView) {
            super.configureTextView(itemView);
            itemView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        }
    }

    /**
     * Receives the province, city and district codes, followed by their matching display names.
     */
    public interface OnAreaSelectedListener {
        public void onAreaSelected(String province, String city,
                                   String district, String provinceName, String cityName,
                                   String districtName);
    }
}
