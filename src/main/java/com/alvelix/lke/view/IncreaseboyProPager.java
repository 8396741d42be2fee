/*
 * Shows a list of steps with colour-highlighted texts and three on/off switches, each backed by a
 * "1"/"0" flag that CycleCalculator loads and saves. The view is inflated with a title bar at
 * construction. Finding views, attaching switch listeners and styling the texts happen only on the
 * first onResume, and every resume then reloads the flags through refreshSettings. Toggling a
 * switch flips its flag, saves the array and updates proText through a lazily created
 * CalendarOverlay. Turning the first flag on also opens a popup whose result, on dismiss, replaces
 * the whole array.
 */
package com.alvelix.lke.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.IncreaseboyProActivity;
import com.alvelix.lke.R;
import com.alvelix.lke.controlview.CalendarOverlay;
import com.alvelix.lke.controlview.MedicineTimePopup;
import com.alvelix.lke.controlview.SlideSwitch;
import com.alvelix.lke.controlview.TitleBarView;
import com.alvelix.lke.network.ApiService;
import com.alvelix.lke.util.CycleCalculator;

public class IncreaseboyProPager extends BasePager {

    private TextView proText;
    private SlideSwitch sixtyDaysSwitch;
    private SlideSwitch greenSwitch, sexPosSwitch;
    /**
     * Flags loaded by CycleCalculator.loadSettings, where "1" means on; indexes 0, 2 and 3 back
     * the three switches, and the popup's data can replace the array as a whole.
     */
    private String[] settings;
    /**
     * Created the first time index 0 is switched on and reused after that, so its dismiss listener
     * is attached only once.
     */
    private MedicineTimePopup settingsPopup;
    private Toolbar toolbar;

    public IncreaseboyProPager(Context context) {
        super(context, "IncreaseboyProPager");
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Runs from the BasePager constructor, so of the base fields only context and activity are
        // ready here; the toolbar title is set empty and the added TitleBarView supplies the
        // header.
        rootView = inflater.inflate(R.layout.pager_increaseboypro, null);

        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.addView(new TitleBarView(context, 0));

        return rootView;
    }

    /**
     * Reloads the flags, shows each one on its switch, then updates the overlay; the switch fields
     * are found only on the first onResume, so calling this before then fails with a
     * NullPointerException.
     */
    public void refreshSettings(boolean bound) {
        settings = CycleCalculator.loadSettings(activity);
        // Any value other than "1", such as "0", shows the switch off.
        if (settings[0].equals("1")) {
            sixtyDaysSwitch.setStatus(true);
        } else {
            sixtyDaysSwitch.setStatus(false);
        }

        if (settings[2].equals("1")) {
            greenSwitch.setStatus(true);
        } else {
            greenSwitch.setStatus(false);
        }
        if (settings[3].equals("1")) {
            sexPosSwitch.setStatus(true);
        } else {
            sexPosSwitch.setStatus(false);
        }

        // Built once from dataModel and the root layout, then reused by later refreshes and by
        // every switch change; dataModel must already exist, which the first onResume ensures
        // before calling this.
        if (pageHelper == null) {
            pageHelper = new CalendarOverlay(dataModel, (RelativeLayout) rootView.findViewById(R.id.root), rootView.findViewById(R.id.root));
        }
        pageHelper.updateOverlay(activity, proText);
    }

    /**
     * Created on the first resume and handed to the overlay.
     */
    private ApiService dataModel;

    @Override
    public void onResume() {
        // Read before super.onResume overwrites pageState with "Resume"; null means this is the
        // first resume, while "Pause" skips the one-time setup below.
        String lastState = pageState;
        super.onResume();

        if (lastState == null) {
            dataModel = new ApiService();

            proText = rootView.findViewById(R.id.protxt);
            sixtyDaysSwitch = rootView.findViewById(R.id.takelkesixtydaysonoff);
            greenSwitch = rootView.findViewById(R.id.plantousegreenonoff);
            sexPosSwitch = rootView.findViewById(R.id.selsexposonoff);

            // With automatic status change turned off, SwitchListener sets each switch's shown
            // state itself from the stored flag.
            sixtyDaysSwitch.setAutoChangeStatus(false);
            sixtyDaysSwitch.setOnSwitchChangedListener(new SwitchListener());
            greenSwitch.setAutoChangeStatus(false);
            greenSwitch.setOnSwitchChangedListener(new SwitchListener());
            sexPosSwitch.setAutoChangeStatus(false);
            sexPosSwitch.setOnSwitchChangedListener(new SwitchListener());

            // Opens IncreaseboyProActivity from the current activity.
            rootView.findViewById(R.id.mailicon).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, IncreaseboyProActivity.class);
                    activity.startActivity(intent);
                }
            });
            TextView titleH1 = rootView.findViewById(R.id.titleh1);
            // Html.fromHtml turns br into one newline, so the offsets count it as one character:
            // 10 characters, the newline and 7 more put the percentage at 18 up to 23, end
            // exclusive; the colour and the 50-pixel absolute size cover only that range.
            SpannableString spannableStringTitleH1 = new SpannableString(Html.fromHtml("根据以下步骤方式进行<br>男孩几率提高到<big>90.4%</big>"));
            spannableStringTitleH1.setSpan(new ForegroundColorSpan(Color.rgb(0xff, 0x82, 0x99)), 18, 23,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringTitleH1.setSpan(new AbsoluteSizeSpan(50), 18, 23,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleH1.setText(spannableStringTitleH1);

            // Blue marks key words in the short step titles, and red marks key phrases in the
            // longer explanations.
            int clrBlue = Color.rgb(0x03, 0x9f, 0xff);
            int clrRed = Color.rgb(0xeb, 0x4b, 0x79);
            TextView wordbt1 = rootView.findViewById(R.id.wordbt1);
            SpannableString spannableStringWordbt1 = new SpannableString("服用林卡尔");
            // Offsets are character indexes into the exact string, with the end excluded, so 2 to
            // 5 covers the last three of five characters; any text edit needs its offsets
            // rechecked, since a range past the end makes setSpan throw.
            spannableStringWordbt1.setSpan(new ForegroundColorSpan(clrBlue), 2, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt1.setText(spannableStringWordbt1);
            TextView wordbt2 = rootView.findViewById(R.id.wordbt2);
            SpannableString spannableStringWordbt2 = new SpannableString("准妈多吃碱性食物");
            spannableStringWordbt2.setSpan(new ForegroundColorSpan(clrBlue), 4, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt2.setText(spannableStringWordbt2);
            TextView wordbt3 = rootView.findViewById(R.id.wordbt3);
            SpannableString spannableStringWordbt3 = new SpannableString("准爸多吃酸性食物");
            spannableStringWordbt3.setSpan(new ForegroundColorSpan(clrBlue), 4, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt3.setText(spannableStringWordbt3);
            TextView wordbt4 = rootView.findViewById(R.id.wordbt4);
            SpannableString spannableStringWordbt4 = new SpannableString("排卵日前至少禁欲5天");
            // 6 to 10 covers the last four characters of this ten-character text.
            spannableStringWordbt4.setSpan(new ForegroundColorSpan(clrBlue), 6, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt4.setText(spannableStringWordbt4);
            TextView wordbt5 = rootView.findViewById(R.id.wordbt5);
            SpannableString spannableStringWordbt5 = new SpannableString("注意避孕");
            spannableStringWordbt5.setSpan(new ForegroundColorSpan(clrBlue), 2, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt5.setText(spannableStringWordbt5);
            TextView wordbt6 = rootView.findViewById(R.id.wordbt6);
            SpannableString spannableStringWordbt6 = new SpannableString("排卵日当天行房");
            spannableStringWordbt6.setSpan(new ForegroundColorSpan(clrBlue), 3, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt6.setText(spannableStringWordbt6);
            TextView wordbt7 = rootView.findViewById(R.id.wordbt7);
            SpannableString spannableStringWordbt7 = new SpannableString("改变阴道碱性");
            spannableStringWordbt7.setSpan(new ForegroundColorSpan(clrBlue), 2, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt7.setText(spannableStringWordbt7);
            TextView wordbt8 = rootView.findViewById(R.id.wordbt8);
            SpannableString spannableStringWordbt8 = new SpannableString("注意同房姿势");
            spannableStringWordbt8.setSpan(new ForegroundColorSpan(clrBlue), 2, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt8.setText(spannableStringWordbt8);
            TextView wordbt9 = rootView.findViewById(R.id.wordbt9);
            SpannableString spannableStringWordbt9 = new SpannableString("让妻子感觉高潮");
            spannableStringWordbt9.setSpan(new ForegroundColorSpan(clrBlue), 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt9.setText(spannableStringWordbt9);
            TextView wordbt1c = rootView.findViewById(R.id.wordbt1c);
            SpannableString spannableStringWordbt1c = new SpannableString("准妈持续服用林卡尔60天（不可间断），提升身体碱性，有助于Y精子进入女性子宫。");
            spannableStringWordbt1c.setSpan(new ForegroundColorSpan(clrRed), 19, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt1c.setText(spannableStringWordbt1c);
            TextView wordbt4c = rootView.findViewById(R.id.wordbt4c);
            SpannableString spannableStringWordbt4c = new SpannableString(
                    "Y精子短命并且缺乏持久力，因此数目必须要保持将近X精子的二倍，禁欲才有可能多射出有元气的Y精子。");
            // 0 to 12 covers the whole opening clause and stops just before the first comma.
            spannableStringWordbt4c.setSpan(new ForegroundColorSpan(clrRed), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt4c.setText(spannableStringWordbt4c);
            TextView wordbt6c = rootView.findViewById(R.id.wordbt6c);
            SpannableString spannableStringWordbt6c = new SpannableString("这是阴道内碱性最高的时候，Y精子活动力更强。");
            spannableStringWordbt6c.setSpan(new ForegroundColorSpan(clrRed), 5, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt6c.setText(spannableStringWordbt6c);
            TextView wordbt7c = rootView.findViewById(R.id.wordbt7c);
            SpannableString spannableStringWordbt7c = new SpannableString("在性爱前把绿胶注入阴道，立刻改变阴道为碱性环境，大大提高生男宝几率。");
            spannableStringWordbt7c.setSpan(new ForegroundColorSpan(clrRed), 12, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt7c.setText(spannableStringWordbt7c);
            TextView wordbt8c = rootView.findViewById(R.id.wordbt8c);
            SpannableString spannableStringWordbt8c = new SpannableString(
                    "在行房时，应采取阴茎深入体位的方式，使Y精子更接近子宫颈口位置，在最短时间内进入子宫与卵子结合。建议采取背后插入，或把女方臀部抬高深部射精，让精虫接近碱性的子宫颈口。");
            spannableStringWordbt8c.setSpan(new ForegroundColorSpan(clrRed), 58, 69, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt8c.setText(spannableStringWordbt8c);
            TextView wordbt9c = rootView.findViewById(R.id.wordbt9c);
            SpannableString spannableStringWordbt9c = new SpannableString(
                    "女性高潮会从子宫颈管流出碱性分泌液到阴道，请丈夫花多点时间进行前戏，让妻子感觉到高潮。不要因为是目的性交而感觉紧张，充分放松，享受过程，让结果自然发生。");
            spannableStringWordbt9c.setSpan(new ForegroundColorSpan(clrRed), 12, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordbt9c.setText(spannableStringWordbt9c);
            TextView word4 = rootView.findViewById(R.id.word4);
            SpannableString spannableStringWord4 = new SpannableString("根据以上所有步骤方式进行，男孩几率");
            spannableStringWord4.setSpan(new ForegroundColorSpan(clrBlue), 4, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            word4.setText(spannableStringWord4);
            TextView wordbt6cc = rootView.findViewById(R.id.wordbt6cc);
            // A tap forwards event "Intent_ViewPager" with id 1 and no values to the listener set
            // by the host, and does nothing if none was set.
            wordbt6cc.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    trackEvent("Intent_ViewPager", 1, null);
                }
            });

        }
        // Runs on every resume, first or later, so flags changed elsewhere show when the page
        // comes back.
        refreshSettings(true);
    }

    /**
     * Cancels pending requests tagged with these two names when the main pager is destroyed.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        ApplicationController.getInstance().cancelAllByTags(new String[]{"ProbaformulaData",
                "RefreshGlobalData"});
    }

    /**
     * Handles all three switches by id; the new value comes from flipping the stored flag, not
     * from the status argument, so settings[2] "1" becomes "0" and the switch is shown off, and
     * each branch then saves the whole array and updates the overlay.
     */
    class SwitchListener implements SlideSwitch.OnSwitchChangedListener {

        @Override
        public void onStatusChanged(SlideSwitch slideSwitch, int status) {
            switch (slideSwitch.getId()) {
                case R.id.takelkesixtydaysonoff:
                    if (settings[0].equals("1")) {
                        settings[0] = "0";
                        sixtyDaysSwitch.setStatus(false);
                    } else {
                        settings[0] = "1";
                        sixtyDaysSwitch.setStatus(true);
                    }
                    CycleCalculator.saveSettings(activity, settings);
                    // pageHelper is set by refreshSettings at the end of every onResume, which
                    // comes before any toggle.
                    pageHelper.updateOverlay(activity, proText);
                    // Only switching this flag on opens the popup; switching it off just saves and
                    // updates.
                    if (settings[0].equals("1")) {

                        if (settingsPopup == null) {
                            settingsPopup = new MedicineTimePopup(activity, rootView.findViewById(R.id.root));
                            // On dismiss, a non-null result replaces the whole flag array, which
                            // is then saved and shown through the overlay; a null result leaves
                            // the flags as they were.
                            settingsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    String[] ss = settingsPopup.getData();
                                    if (ss != null) {
                                        settings = ss;
                                        CycleCalculator.saveSettings(activity, settings);
                                        pageHelper.updateOverlay(activity, proText);
                                    }
                                }
                            });
                        }
                        // Shown at the bottom of the root view, then filled with the current
                        // flags.
                        settingsPopup.showAtLocation((View) rootView.findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
                        settingsPopup.setData(settings);
                    }
                    break;
                case R.id.plantousegreenonoff:
                    if (settings[2].equals("1")) {
                        settings[2] = "0";
                        greenSwitch.setStatus(false);
                    } else {
                        settings[2] = "1";
                        greenSwitch.setStatus(true);
                    }
                    CycleCalculator.saveSettings(activity, settings);
                    pageHelper.updateOverlay(activity, proText);
                    break;
                case R.id.selsexposonoff:
                    if (settings[3].equals("1")) {
                        settings[3] = "0";
                        sexPosSwitch.setStatus(false);
                    } else {
                        settings[3] = "1";
                        sexPosSwitch.setStatus(true);
                    }
                    CycleCalculator.saveSettings(activity, settings);
                    pageHelper.updateOverlay(activity, proText);
                    break;
                // Ids other than the three switches fall through without any change.
                default:
                    break;
            }
        }
    }

}
