/*
 * Collects the user's age, period length, cycle length and last period date, checks them, and
 * saves them as one comma-separated record through CycleCalculator. On creation, any stored start
 * data fills the four inputs and is also kept in savedData. From Honeycomb on, a submit whose form
 * still matches savedData is treated as saved without being written again. The date is shown as
 * Y年M月D日 but is stored and compared as Y-M-D; the picker callback and the submit path convert
 * between the two. After a save, the comefrom extra decides whether the screen finishes back to
 * its caller or restarts the main pager, and the back button makes a similar choice.
 */
package com.alvelix.lke;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvelix.lke.controlview.DatePickerPopup;
import com.alvelix.lke.util.CycleCalculator;
import com.alvelix.lke.util.DateUtils;
import com.alvelix.lke.util.DialogUtils;
import com.alvelix.lke.util.PrefsHelper;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.util.RequestHelper;
import com.alvelix.lke.util.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

public class RegMenstruationActivity extends AppCompatActivity {

    /**
     * Value of the comefrom extra, which may be null when the extra is absent; it decides where a
     * successful save and the back button lead.
     */
    private String comeFrom;
    private TextView ageView, periodView, cycleView, lastPeriodView;
    private ImageView submitButton;
    /**
     * Built on the first tap of the date field and reused after that, so later taps keep the
     * initial date given when it was created.
     */
    private DatePickerPopup datePicker;
    /**
     * The stored age, period, cycle and date in the same four-field form as formData, or null when
     * nothing was stored; null makes every submit count as new data.
     */
    private String savedData;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_menstruation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        StatusBarUtil.setStatusBarColor(this, Color.rgb(255,135,154));
        
        Intent intent = getIntent();
        comeFrom = intent.getStringExtra("comefrom");
        
        toolbar.setNavigationIcon(R.mipmap.top_fanhui);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        
        ageView = findViewById(R.id.ageinput);
        ageView.setInputType(InputType.TYPE_CLASS_NUMBER);
        periodView = findViewById(R.id.periodinput);
        periodView.setInputType(InputType.TYPE_CLASS_NUMBER);
        cycleView = findViewById(R.id.cycleinput);
        cycleView.setInputType(InputType.TYPE_CLASS_NUMBER);
        lastPeriodView = findViewById(R.id.lastperiodinput);

        // Stored start data is one comma-separated string: index 0 is skipped and indices 1 to 4
        // fill age, period, cycle and last date, the same order as newRecord built on submit,
        // which puts today's date first.
        String stringData = ProviderHelper.getValue(this, ApplicationController.getInstance().getStartDataKey());
        if (stringData != null && !stringData.equals("")) {
            final String[] fields = stringData.split(",");
            ageView.setText(fields[1]);
            periodView.setText(fields[2]);
            cycleView.setText(fields[3]);
            lastPeriodView.setText(fields[4]);

            // Kept in the same four-field shape as formData below so an unchanged resubmit compares
            // equal and is not written again.
            savedData = fields[1] + "," + fields[2] + "," + fields[3] + "," + fields[4];
        }
        
        lastPeriodView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any open soft keyboard is closed before the popup is shown from the bottom of
                // the root view.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(lastPeriodView.getWindowToken(), 0);

                if (datePicker == null) {
                    // The displayed Y年M月D日 text is turned back into Y-M-D for the picker's initial
                    // date; an empty field passes null instead.
                    String initialDate = lastPeriodView.getText().toString().equals("") ? null : lastPeriodView.getText().toString().replace("年", "-").replace("月", "-").replace("日", "");
                    datePicker = new DatePickerPopup(RegMenstruationActivity.this, initialDate, 5, 5);
                    datePicker.setOnDateSelectedListener(new DatePickerPopup.DateSelectListener() {
                        @Override
                        public void onDateSelected(String dateData) {
                            // The picker reports Y-M-D; splitting on '-' gives three parts, which
                            // are shown again with the year, month and day characters.
                            String[] dateParts = dateData.split("-");
                            lastPeriodView.setText(dateParts[0] + "年" + dateParts[1] + "月" + dateParts[2] + "日");
                        }
                    });
                }
                datePicker.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
            }
        });

        submitButton = findViewById(R.id.shem_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three stay 0 unless every field is non-empty, so a blank field ends in the
                // final else branch with the fill-in-everything message; zero or negative input
                // ends there too.
                int userAge = 0, userPeriod = 0, userCycle = 0;
                try {
                    if (ageView.getText().toString().length() != 0 && periodView.getText().toString().length() != 0 && cycleView.getText().toString().length() != 0) {
                        userAge = Integer.valueOf(ageView.getText().toString());
                        userPeriod = Integer.valueOf(periodView.getText().toString());
                        userCycle = Integer.valueOf(cycleView.getText().toString());
                    }
                } catch (Exception e) {
                    // values that failed to parse stay 0 and are rejected below
                }
                if (userAge > 0 && userPeriod > 0 && userCycle > 0) {
                    // A period of 1 day is rejected with its own message and the click ends.
                    if (userPeriod < 2) {
                        DialogUtils.showMessage(RegMenstruationActivity.this, "经期必须大于1天" );
                        return;
                    }

                    // With a period of 5 the cycle must be at least 19; a smaller cycle only shows
                    // this warning and ends the click, because the date check and the save sit in
                    // the else branch.
                    if (userCycle < (userPeriod + 14)) {
                        DialogUtils.showMessage(RegMenstruationActivity.this, "周期小于经期加14天,计算结果可能不准确" );
                    } else {
                        if (lastPeriodView.getText().toString().length() == 0) {
                            DialogUtils.showMessage(RegMenstruationActivity.this, "上次月经哪天来的?" );
                            return;
                        }

                        // The field is converted to Y-M-D and parsed by DateUtils.parseDateKey,
                        // and the result is compared directly with DateUtils.nowSeconds().
                        Integer lastData = DateUtils.parseDateKey(lastPeriodView.getText().toString().replace("年", "-").replace("月", "-").replace("日", ""));
                        // The lower bound is nowTime minus 86400 * 100, which is 8,640,000; a date
                        // at or after nowTime, or before that bound, gets the out-of-range
                        // message.
                        Integer nowTime = DateUtils.nowSeconds();
                        
                        // last period must lie within the past 100 days
                        if ((lastData < nowTime) && (lastData >= nowTime - 86400 * 100)) {
                            Calendar today = Calendar.getInstance();

                            // formData puts the date in Y-M-D form so it can match savedData;
                            // newRecord below adds today's date in front, with the month made
                            // 1-based and nothing zero-padded.
                            String formData = ageView.getText().toString() + "," + periodView.getText().toString() + "," + cycleView.getText().toString() + "," + lastPeriodView.getText().toString().replace("年", "-").replace("月", "-").replace("日", "");
                            // Data counts as new when nothing was stored or when any of the four
                            // values differs from savedData.
                            boolean isNewData = true;
                            if (savedData == null || !savedData.equals(formData)) {
                                isNewData = true;
                            } else {
                                isNewData = false;
                            }

                            String newRecord = today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH) + "," + formData;
                            
                            boolean isSaved = false;
                            // Below Honeycomb every valid submit is written; from Honeycomb on, an
                            // unchanged form counts as saved without calling saveRecordText.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                isSaved = CycleCalculator.saveRecordText(RegMenstruationActivity.this, newRecord);
                            } else {
                                if (savedData == null || isNewData) {
                                    isSaved = CycleCalculator.saveRecordText(RegMenstruationActivity.this, newRecord);
                                } else {
                                    isSaved = true;
                                }
                            }

                            // Both a successful write and a skipped one reach this branch, and
                            // RequestHelper.markUcChecked runs before any navigation.
                            if (isSaved) {
                                RequestHelper.markUcChecked(RegMenstruationActivity.this);
                                // Callers marked by these two comefrom values get a toast and a
                                // plain finish; any other value, or none, restarts
                                // MainActivityPager with CLEAR_TOP.
                                if (comeFrom != null && (comeFrom.equals("PeroidOvulationPager") || comeFrom.equals("WomanCalendarPager"))) {
                                    Toast.makeText(RegMenstruationActivity.this, "数据成功保存", Toast.LENGTH_SHORT).show();

                                    // Below Honeycomb, new data is also copied into the LkeTmpData
                                    // preferences under regetstartdata before finishing.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && isNewData) {
                                        PrefsHelper.putString(RegMenstruationActivity.this, "LkeTmpData", "regetstartdata", newRecord);
                                    }
                                    finish();
                                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                } else {
                                    Toast.makeText(RegMenstruationActivity.this, "数据已保存,正转到首页", Toast.LENGTH_SHORT).show();
                                    
                                    Intent mainIntent = new Intent(RegMenstruationActivity.this, MainActivityPager.class);
                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mainIntent);
                                    finish();
                                }
                            } else {
                                DialogUtils.showMessage(RegMenstruationActivity.this, "数据保存失败" );
                            }
                        } else {
                            DialogUtils.showMessage(RegMenstruationActivity.this, "上次月经不可能大于当前时间或100天前吧?" );
                        }
                    }
                } else {
                    DialogUtils.showMessage(RegMenstruationActivity.this, "请正确填写各项" );
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        //友盟统计
        MobclickAgent.onPageStart("RegMenstruationActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the same page name as onPageStart in onResume, so the two calls bracket the time
        // spent on this screen.
        MobclickAgent.onPageEnd("RegMenstruationActivity");
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onBackPressed() {
        // comefrom "err" sends the user to MainActivityPager with CLEAR_TOP instead of simply
        // returning to the previous screen.
        if (comeFrom != null && comeFrom.equals("err")) {
            Intent mainIntent = new Intent();
            mainIntent.setClass(RegMenstruationActivity.this, MainActivityPager.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            finish();
        } else {
            finish();
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }
    
    @Override
    public Resources getResources() {
        // Each call resets the resource configuration to defaults, so settings such as the user's
        // font scale go back to 1.0 before the resources are returned.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
}
