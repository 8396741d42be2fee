/*
 * Month-grid calendar view that lays out day cells in up to six week rows, padding the first row
 * with the end of the previous month and the last row with the start of the next. The host pushes
 * in the month, today's date, the selected day and the period and ovulation marks through the
 * setters, then calls buildCalendar, which rebuilds every cell and uses applyDayState to set each
 * cell's flags. Cells are keyed in dayviews by an unpadded year-month-day string such as 2024-3-5,
 * so the mark lists and selectedDay match a cell only when they use that same form. Taps go to
 * DayClickListener, which updates the selection and reports it through OnSelDayListener.
 */
package com.alvelix.lke.controlview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.R;
import com.alvelix.lke.util.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LkeCalendar extends FrameLayout {
    private Context context;
    private int year = 0;       //当前显示年
    private int month = 0;      //当前显示月

    private LinearLayout rowOne;
    private LinearLayout rowTwo;
    private LinearLayout rowThree;
    private LinearLayout rowFour;
    private LinearLayout rowFive;
    private LinearLayout rowSix;

    private int todayYear=0;
    private int todayMonth=0;
    private int todayDay=0;

    /**
     * Recreated on every buildCalendar call, including the adjacent-month cells; a click uses it
     * to find the previously selected cell and clear it.
     */
    private HashMap<String, DayCellView> dayviews;

    private String selectedDay="";
    private boolean periodBegin=false;      //选中日期是否为月经开始日
    private boolean periodEnd=false;
    /**
     * Read only through contains and through its first and last elements, so the list's order
     * decides which dates count as begin and end.
     */
    private ArrayList lastPeriodDays;   //月经期包含的日期

    private String latelyOvulDay="";    //最近一次排卵日，默认空值
    /**
     * buildCalendar needs the keys perioday and ovulationday to be present with non-null lists,
     * because applyDayState calls contains on both for every cell.
     */
    private HashMap<String,ArrayList> dayMarks;   //标识月经/排卵日,Key为标识,Value为包含的日期
    private int densityDpi=0;

    public LkeCalendar(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
        initRows();
    }

    public LkeCalendar(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        this.context = context;
        initRows();
    }
    //初始化每行图层
    private void initRows(){
        // The constructor's context is cast to Activity, so this view must be created with an
        // Activity context or construction fails with a ClassCastException.
        densityDpi= ApplicationController.getInstance().getDensityDpi((Activity)context);
        LayoutInflater layoutInflater= LayoutInflater.from(context);
        View calendarView=layoutInflater.inflate(R.layout.lkecalendar,this);
        //1.加载行图层
        rowOne = calendarView.findViewById(R.id.row1);
        rowTwo = calendarView.findViewById(R.id.row2);
        rowThree = calendarView.findViewById(R.id.row3);
        rowFour = calendarView.findViewById(R.id.row4);
        rowFive = calendarView.findViewById(R.id.row5);
        rowSix = calendarView.findViewById(R.id.row6);
    }

    public void setLatelyovulday(String latelyOvulDay){
        this.latelyOvulDay=latelyOvulDay;
    }

    public void setLastperioddayarr(ArrayList lastPeriodDays){
        this.lastPeriodDays=lastPeriodDays;
    }

    public void setDayLkemap(HashMap<String, ArrayList> dayMarks){
        this.dayMarks = dayMarks;
    }

    public void setToday(int todayYear,int todayMonth,int todayDay){
        this.todayYear=todayYear;
        this.todayMonth=todayMonth;
        this.todayDay=todayDay;
    }
    //设置日历要显示的月份
    public void setYearMonth(int year,int month){
            // Only stored; nothing is redrawn until buildCalendar runs.
            this.year=year;
            this.month=month;
    }
    //清空选中的日期
    public void clearSelDay(){
        this.selectedDay = "";
    }
    //设置选中的日期
    public void setSelday(String selday){
        this.selectedDay = selday;
    }

    public String getSelday(){
        return selectedDay;
    }

    //主函数, 调用前必须所有相关值都已准备好.
    public void buildCalendar (){
        // Zero is the unset default for year and month, so building before setYearMonth returns at
        // once and leaves the old rows as they were.
        if(year<=0||month<=0||month>12){
            return;
        }
        //1.每次生成前，清空每一行所有子控件
        rowOne.removeAllViews();
        rowTwo.removeAllViews();
        rowThree.removeAllViews();
        rowFour.removeAllViews();
        rowFive.removeAllViews();
        rowSix.removeAllViews();
        //2.重新绑定日期
        int currentday=1;
        dayviews = new HashMap<String, DayCellView>();
        //判断本次生成日历的要标记月经日期的个数：
        int daysAfter = (lastPeriodDays != null) ? lastPeriodDays.size() : 0;
        int index = 0;  //当前行已排列的日期数
        //(1)上个月部分图标
        int wdiUpmonth = DateUtils.getWeekdayIndex(year + "-" + month + "-1");
        // The weekday index of the 1st is used as the number of leading cells. Example: the 1st at
        // index 3 after a 30-day month gives upFirstD = 30 - 3 + 1 = 28, so days 28, 29 and 30
        // fill the first three cells.
        if (wdiUpmonth > 0) {
            int upFirstY = (month == 1) ? year - 1 : year;  //1月份，向上跨一年，年参数-1
            int upFirstM = (month == 1) ? 12 : month - 1;
            int upMonthMax = DateUtils.getMaxDayOfMonth(upFirstY + "-" + upFirstM + "-1");
            int upFirstD = upMonthMax - wdiUpmonth + 1;
            for (int i = upFirstD; i <= upMonthMax; i++) {
                    String idate = upFirstY + "-" + upFirstM + "-" + i;     //拼接键值
                DayCellView lastdayview=new DayCellView(context, densityDpi);     //生成上个月的日期图标
                lastdayview.setOnClickListener(new DayClickListener());           //设置上个月点击监听
                lastdayview.setDate(upFirstY, upFirstM, i);
                applyDayState(lastdayview, upFirstY, upFirstM, i, idate, daysAfter, true);
                //如果是上个月日期中的“今天”，要进行设置
                if (todayYear == upFirstY && todayMonth == upFirstM && todayDay == i) {
                    lastdayview.setText("今");
                }
                dayviews.put(idate, lastdayview);
                // index carries the count of leading cells into the current-month loop, so its
                // seven-cell row breaks stay aligned with the weekday columns.
                addDayView(1, lastdayview);     //添加    在第一行
                index++;
            }
        }
        //(2)本月日期部分
        int mymonthmax = DateUtils.getMaxDayOfMonth(year + "-" + month + "-1");
        int crow = 1;
        // i and currentday both start at 1 and advance together; currentday is the one used for
        // the key and the date.
        for (int i = currentday; i <= mymonthmax; i++) {
            String idate = year + "-" + month + "-" + currentday;    //拼接键值
            DayCellView monthdayview = new DayCellView(context, densityDpi);   //生成本月的日期图标
            monthdayview.setOnClickListener(new DayClickListener());       //设置本月点击监听
            monthdayview.setDate(this.year, this.month, currentday);
            applyDayState(monthdayview, this.year, this.month, currentday, idate, daysAfter, false);
            if (this.todayYear == year && this.todayMonth == month && todayDay == currentday) {
                monthdayview.setText("今");
            }
            dayviews.put(idate, monthdayview);
            addDayView(crow, monthdayview);
            currentday++;
            index++;
            // After the seventh cell of a row, the next cell goes to the following row; when the
            // month's last day fills a row, crow already points past it on leaving the loop.
            if (index >= 7) {
                index = 0;
                crow++;
            }
        }
        //(3)下个月部分图标
        int wdiDownmonth = DateUtils.getWeekdayIndex(year + "-" + month + "-" + mymonthmax);
        // Index 6 puts the last day in the final column, so no trailing cells are needed.
        // Otherwise 7 - index - 1 next-month days are added; for example, index 2 adds days 1 to
        // 4.
        if (wdiDownmonth < 6) {
            int downFirstY = (month == 12) ? year + 1 : year;  //12月，向下跨一年，年参数+1
            int downFirstM = (month == 12) ? 1 : month + 1;  //12月向下跨年时为1月，否则月份正常+1
            for (int i = 1; i <= (7 - wdiDownmonth - 1); i++) {
                    String idate = downFirstY + "-" + downFirstM + "-" + i;  //拼接键值;
                DayCellView downdayview = new DayCellView(context, densityDpi);     //生成下个月的日期图标
                downdayview.setOnClickListener(new DayClickListener());           //设置下个月点击监听
                downdayview.setDate(downFirstY, downFirstM, i);
                applyDayState(downdayview, downFirstY, downFirstM, i, idate, daysAfter, true);
                //如果是下个月日期中的“今天”，要进行设置
                if (todayYear == downFirstY && todayMonth == downFirstM && todayDay == i) {
                    downdayview.setText("今");
                }
                dayviews.put(idate, downdayview);
                addDayView(crow, downdayview);     //添加在最后一行
            }
        } else {
            crow--;     // the month ended on a Saturday, so crow had already moved past the last row used
        }
        //3.本月生成完后，如果行数未达到6行，则闭合多余无用行
        if (crow < 6){
            rowSix.setVisibility(GONE);
        }
        if (crow < 5){
            rowFive.setVisibility(GONE);
        }
    }

    //设置日期图标的选中、月经、排卵等状态
    private void applyDayState(DayCellView dayCellView, int dayYear, int dayMonth, int dayOfMonth, String idate, int markedCount, boolean nmonth) {
        // A cell can carry several marks at once; all the flags are passed to setDayState, and how
        // they combine on screen is decided there.
        boolean period = dayMarks.get("perioday").contains(idate);
        boolean isel = selectedDay.equals(idate);
        boolean latelyovul = idate.equals(latelyOvulDay);
        boolean ovula = dayMarks.get("ovulationday").contains(idate);
        boolean lastperiod;
        // Dates in lastPeriodDays are split by today: those after today become ordinary period
        // days (lastperiod false, period true), while those on or before today keep the lastperiod
        // flag. Example: with today as day 10 of the shown month, a listed day 12 of that month is
        // drawn as a plain period day.
        if (markedCount > 0 && lastPeriodDays.contains(idate)) {
            //今天之后的月经期日期按普通月经日标记
            if (dayYear > todayYear || dayYear == todayYear && (dayMonth > todayMonth || dayMonth == todayMonth && dayOfMonth > todayDay)) {
                lastperiod = false;
                period = true;
            } else {
                lastperiod = true;
            }
        } else {
            lastperiod = false;
        }
        boolean iperiodbegin;
        boolean iperiodend;
        // Begin and end come from the list's first and last elements, whatever month the cell
        // belongs to. A one-element list marks that day as begin only, because the first check
        // wins.
        if (markedCount > 0) {
            if (lastPeriodDays.get(0).equals(idate)) {
                iperiodbegin = true;
                iperiodend = false;
            } else if (lastPeriodDays.get(lastPeriodDays.size() - 1).equals(idate)) {
                iperiodbegin = false;
                iperiodend = true;
            } else {
                iperiodbegin = false;
                iperiodend = false;
            }
        } else {
            iperiodbegin = false;
            iperiodend = false;
        }
        dayCellView.setDayState(isel, nmonth, lastperiod, period, latelyovul, ovula, iperiodbegin, iperiodend);
    }

    /**
     * A crow outside 1 to 6 matches no branch, and the cell is then not added. Rows 5 and 6 are
     * made visible here because an earlier build may have hidden them.
     */
    private void addDayView(int crow,DayCellView dayCellView){
        if(crow==1){
            rowOne.addView(dayCellView);
        }else if(crow==2){
            rowTwo.addView(dayCellView);
        }else if(crow==3){
            rowThree.addView(dayCellView);
        }else if(crow==4){
            rowFour.addView(dayCellView);
        }else if(crow==5){
            rowFive.addView(dayCellView);
            rowFive.setVisibility(VISIBLE);
        }else if(crow==6){
            rowSix.addView(dayCellView);
            rowSix.setVisibility(VISIBLE);
        }
    }

    class DayClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            DayCellView dayCellView=(DayCellView)view;
            if(dayCellView.getIsncmonth()){    //如果是非本月日期，直接通知HOST切换月份
                // The clicked cell and the old selection keep their drawn state; the host gets the
                // cell's year, month and day in sele, and selectedDay is already set for a
                // rebuild.
                int[] ymd = dayCellView.getYMD();
                String selday =dayCellView.getYMDStr();
                selectedDay=selday;
                periodBegin=dayCellView.getIsperiodbegin();
                periodEnd=dayCellView.getIsperiodend();
                notifySelDayChanged(ymd);
            } else {
                dayCellView.setIssel(true);
                String selday=dayCellView.getYMDStr();
                // The old cell is cleared only while its key is still in dayviews; if it is
                // absent, only the clicked cell changes.
                if(!selectedDay.equals("")&&!selectedDay.equals(selday)&&dayviews.containsKey(selectedDay)){
                    dayviews.get(selectedDay).setIssel(false);
                }
                selectedDay=selday;
                periodBegin=dayCellView.getIsperiodbegin();
                periodEnd=dayCellView.getIsperiodend();
                // An empty array, not null, marks a current-month tap, so listeners can test
                // sele.length.
                notifySelDayChanged(new int[0]);
            }

        }
    }
    //日期被选中时的回调接口
    private OnSelDayListener onSelDayListener;
    public void setOnSelDayListener(OnSelDayListener listener) {
        this.onSelDayListener = listener;
    }
    public interface OnSelDayListener {
        //仅点击本月日期时，sele为空。点击上月/下月日期，sele不为空，表示切月日期
        void onSelDayChanged(String selday,boolean periodbegin,boolean periodend,int[] sele);
    }
    //通知控件外的Host哪天日期被选中了，点击非本月日期时sele为该日期的年月日
    private void notifySelDayChanged(int[] sele) {
        if (onSelDayListener != null) {
            onSelDayListener.onSelDayChanged(selectedDay,periodBegin,periodEnd,sele);
        }
    }
}
