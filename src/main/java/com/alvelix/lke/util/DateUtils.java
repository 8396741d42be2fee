package com.alvelix.lke.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static int nowSeconds() {
		// The int cast overflows for instants after early 2038.
		return (int)(System.currentTimeMillis()/1000);
	}
	
	/**
	 * 获取今天的日期的时间戳
	 * 
	 * @return 今天日期的时间戳
	 */
	public static int getToday() {
		// Formatting to a date then parsing back truncates the current time to local midnight.
		return parseDateKey(formatTimestamp(
				 String.valueOf(nowSeconds()),"yyyy-MM-dd"));
	}

	/**
	 * 获取一个包含着现在的年月日的数组
	 * 
	 * @return int[]{年,月,日,-1}
	 */
	public static int[] getNowDateParts() {
		Calendar c = Calendar.getInstance();
		return new int[] {
				c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), -1 };
	}

	/**
	 * 获取现在的日期字符串
	 * 
	 * @return 例如2016-4-1
	 */
	public static String getTodayString() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) + "-"
				+ (c.get(Calendar.MONTH) + 1) + "-"
				+ c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 获取现在的时间
	 * 
	 * @return 小时,分钟
	 */
	public static int[] getNowTime() {
		Calendar calendar = Calendar.getInstance();
		return new int[] { calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE) };
	}
	/**
	 * 将时间戳转换成指定的日期格式
	 * @param seconds 秒数
	 * @param pattern 日期格式
	 */
	public static String formatTimestamp(String seconds,String pattern) {
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat(pattern);
		return simpleDateFormat.format(new Date(
				Long.parseLong(seconds)*1000));
	}

	/**
	 * 将秒数转换成日期字符串
	 * @param seconds  秒数
	 * @param format   日期格式
	 */
	public static String formatEpochSeconds(long seconds,String format) {
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat(format);
		return simpleDateFormat.format(new Date(seconds*1000));
	}

	/**
	 * 将年月日的日期转换成时间戳
	 * @param date 日期字符串
	 * @param pattern 日期格式
	 * @return 秒数(时间戳)
	 */
	public static String parseDateToSeconds(String date, String pattern) {
		if(pattern==null||pattern.equals(""))
			pattern="yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		String result=null;
		try {
			// SimpleDateFormat uses the default time zone, so the result is local midnight for
			// date-only patterns.
			result = String.valueOf(sdf.parse(date).getTime()/1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 将年月日的日期转换成时间戳，并转换成int型
	 * @param date 日期字符串
	 * @param pattern 日期格式
	 * @return 秒数(时间戳)
	 */
	public static Integer parseDateAsInt(String date, String pattern) {
		String r= parseDateToSeconds(date,pattern);
		// A failed parse returns 0 rather than null; Integer.valueOf throws if the seconds exceed
		// int range.
		return r!=null?Integer.valueOf(r):0;
	}
	/**
	 * 将截止到天的秒级时间戳返回为当天的时间戳
	 * @param date 日期字符串
	 * @return 秒级时间戳
	 */
	public static Integer parseDateKey(String date) {
		String r= parseDateToSeconds(date,null);
		return r!=null?Integer.valueOf(r):0;
	}
	/**
	 * 获取指定日期的星期
	 * @param date 日期字符串
	 */
	public static int getWeekdayIndex(String date) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(sdf.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		int day_of_week = c.get(Calendar.DAY_OF_WEEK);
		// Calendar numbers Sunday as 1, so the result runs 0 for Sunday through 6 for Saturday;
		// unparseable input falls back to the current date.
		return day_of_week-1;
	}
	/**
	 * 获取指定月份的天数
	 * @param date 日期字符串
	 */
	public static int getMaxDayOfMonth(String date) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(sdf.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 将秒级时间戳转换成年月日的数组
	 * @param timestamp 秒级时间
	 * @return int[]{year,month,day}
     */
	public static int[] getDateParts(int timestamp) {
		return splitDate(formatTimestamp(String.valueOf(timestamp),"yyyy-MM-dd"));
	}
	/**
	 * 将日期字符串分解成年月日的数组
	 * @param date 日期字符串
	 * @return int[]{year,month,day}
	 */
	public static int[] splitDate(String date) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(sdf.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// On a parse failure the Calendar keeps the current time, so invalid input returns today's
		// parts instead of throwing.
		return new int[]{c.get(Calendar.YEAR),c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH)};
	}

	/**
	 * 将指定年月日向前移动指定个月
	 * @param year 年
	 * @param month 月
	 * @param day 日
	 * @param offset 需要移动的月数(若超过12个月,则年份也将一起变化)
	 * @return	{year,month,day}
	 */
	public static int[] shiftMonthsBack(int year,int month,int day,int offset) {
		int offset_month=offset%12;
		int offset_year=offset/12;
		int y=year-offset_year;
		int m;
		// Strict comparison keeps month at least 1; an offset of 12 gives offset_month 0 and
		// always takes this branch.
		if(month>offset_month)
			m=month-offset_month;
		else{
			y--;
			// With offset 5 from March, m becomes 12-(5-3)=10 of the previous year; month equal to
			// offset_month also lands here and yields December.
			m=12-(offset_month-month);
		}
		int max_day=getMaxDayOfMonth(y+"-"+m+"-1");
		// The day is clamped to the target month's length, so January 31 moved forward one month
		// gives February 28 or 29.
		int d= day>max_day?max_day:day;
		return new int[]{y,m,d};
	}

	/**
	 * 将指定年月日向后移动指定个月
	 * @param year 年
	 * @param month 月
	 * @param day 日
	 * @param offset 需要移动的月数(若超过12个月,则年份也将一起变化)
	 * @return {year,month,day}
     */
	public static int[] shiftMonthsForward(int year,int month,int day,int offset) {
		int offset_month=offset%12;
		int offset_year=offset/12;
		int y=year+offset_year;
		int m=month+offset_month;
		if(m>12){
			y++;
			// Since offset_month is at most 11 and month at most 12, a single wrap suffices; for
			// example, October plus 5 gives 15, which becomes March of the next year.
			m=m-12;
		}
		int max_day=getMaxDayOfMonth(y+"-"+m+"-1");
		int d= day>max_day?max_day:day;
		return new int[]{y,m,d};
	}

	/**
	 * 比较两个日期的大小
	 * @param selectedDate 选择的日期
	 * @param referDate 参照的日期
	 * @return 若选择的日期比参照的日期大，返回1，若小，返回-1，若相等,返回0
	 * 日期的格式均为int[]{year,month,day}
     */
	public static int compareDates(int[]selectedDate,int[] referDate) {
		// Year, then month, then day are compared, so each part must be normalized for the order
		// to hold.
		if (selectedDate[0] > referDate[0])
			return 1;
		else if (selectedDate[0] < referDate[0])
			return -1;
		else {
			if (selectedDate[1] > referDate[1])
				return 1;
			else if (selectedDate[1] < referDate[1])
				return -1;
			else {
				if (selectedDate[2] > referDate[2])
					return 1;
				else if (selectedDate[2] < referDate[2])
					return -1;
				else {
					return 0;
				}
			}
		}
	}
}
