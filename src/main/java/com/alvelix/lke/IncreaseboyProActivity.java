/*
 * Edits two daily reminder times held in the parallel arrays times, timeViews and switches,
 * indexed 0 and 1. A tap on a time row opens the picker, and a tap on a switch either opens it or
 * clears that time; every change goes through save. save writes or clears the provider value and
 * reschedules through AlarmScheduler, then always calls showStored, which rereads the provider.
 * The screen therefore shows what was stored, not what was picked.
 */
package com.alvelix.lke;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alvelix.lke.controlview.SlideSwitch;
import com.alvelix.lke.controlview.TimePickerPopup;
import com.alvelix.lke.server.AlarmScheduler;
import com.alvelix.lke.util.DialogUtils;
import com.alvelix.lke.util.ProviderHelper;
import com.alvelix.lke.util.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Medicine reminders: two times, each with an on/off switch. They are stored under the provider
 * key "clocktime" as "H:M,1|H:M,1" (a reminder that is off keeps an empty time, ",0") and
 * scheduled with AlarmScheduler; with both off the alarm is cancelled and the key cleared.
 */
public class IncreaseboyProActivity extends AppCompatActivity {

    /**
     * Each entry is "H:MM" or empty for a reminder that is off; save reads these, and showStored
     * then replaces them with the stored values.
     */
    private String[] times = {"", ""};
    private TextView[] timeViews = new TextView[2];
    private SlideSwitch[] switches = new SlideSwitch[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_increaseboypro);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        StatusBarUtil.setStatusBarColor(this, Color.rgb(255, 135, 154));
        toolbar.setNavigationIcon(R.mipmap.top_fanhui);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // One row of ids per reminder: the time text, then its switch.
        int[][] ids = {{R.id.alarmtime1, R.id.alarmonoff1}, {R.id.alarmtime2, R.id.alarmonoff2}};
        for (int i = 0; i < 2; i++) {
            // A final copy for the listeners, which run after the loop has moved on.
            final int index = i;
            timeViews[i] = findViewById(ids[i][0]);
            timeViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickTime(index);
                }
            });
            // The switch only reports the tap: turning on picks a time, turning off clears it, and
            // showStored then sets the switch from what was stored.
            switches[i] = (SlideSwitch) findViewById(ids[i][1]);
            switches[i].setAutoChangeStatus(false);
            switches[i].setOnSwitchChangedListener(new SlideSwitch.OnSwitchChangedListener() {
                @Override
                public void onStatusChanged(SlideSwitch slideSwitch, int status) {
                    if (times[index].equals("")) {
                        pickTime(index);
                    } else {
                        times[index] = "";
                        save();
                    }
                }
            });
        }
        showStored();
    }

    private void showStored() {
        String clocktime = ProviderHelper.getValue(this, "clocktime");
        // The bar is escaped because split takes a regex, where a bare "|" would match the empty
        // string and split between every character.
        String[] parts = clocktime == null ? new String[0] : clocktime.split("\\|");
        for (int i = 0; i < 2; i++) {
            // Anything but exactly two parts leaves both reminders empty. "8:30,1|,0" gives "8:30"
            // and "", since ",0" splits into "" and "0".
            times[i] = parts.length == 2 ? parts[i].split(",")[0].trim() : "";
            timeViews[i].setText(times[i]);
            // The switch follows only whether a time is present; the stored 0/1 flag is not read
            // back.
            switches[i].setStatus(!times[i].equals(""));
        }
    }

    private void pickTime(final int index) {
        TimePickerPopup picker = new TimePickerPopup(this);
        if (!times[index].equals("")) {
            // The stored "H:MM" text goes to the picker as hour and minute strings.
            String[] hm = times[index].split(":");
            picker.setTime(hm[0], hm[1]);
        }
        picker.setListener(new TimePickerPopup.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(int hourIndex, int minuteIndex) {
                // The picker's indices are used as the hour and minute themselves; only the minute
                // is padded, so hour 7 and minute 5 become "7:05".
                times[index] = hourIndex + ":" + (minuteIndex < 10 ? "0" : "") + minuteIndex;
                save();
            }
        });
        picker.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
    }

    private void save() {
        AlarmScheduler scheduler = new AlarmScheduler();
        if (times[0].equals("") && times[1].equals("")) {
            scheduler.cancelAlarm(true);
            ProviderHelper.clearValue(this, "clocktime");
        } else {
            // For example, times "7:05" and "" give "7:05,1|,0".
            String clocktime = times[0] + (times[0].equals("") ? ",0|" : ",1|") + times[1] + (times[1].equals("") ? ",0" : ",1");
            // setAlarm refuses two reminders less than an hour apart; the stored ones then stay.
            if (scheduler.setAlarm(clocktime, null)) {
                ProviderHelper.putValue(this, "clocktime", clocktime);
            } else {
                DialogUtils.showMessage(this, "两次提醒时间需间隔一小时以上");
            }
        }
        // After a refused setAlarm this reload drops the picked time from the screen again.
        showStored();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("IncreaseboyProActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("IncreaseboyProActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    public Resources getResources() {
        // Same default reset as other screens: system font scaling does not apply here.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
}
