/*
 * Wraps one stored cycle row as a string array and reads fields by position on each call, so a
 * non-numeric count throws NumberFormatException only when read.
 */
package com.alvelix.lke.util;

/**
 * 周期记录: saveDate,age,periodDays,cycleDays,startDate
 */
public class CycleRecord {

    private String[] fields;

    public CycleRecord(String[] fields) {
        this.fields = fields;
    }

    public String getDateText() {
        return fields[4];
    }

    public int getStartTime() {
        return DateUtils.parseDateKey(fields[4]);
    }

    public int getPeriodDays() {
        return Integer.parseInt(fields[2]);
    }

    public int getCycleDays() {
        return Integer.parseInt(fields[3]);
    }

    public String[] toStringArray() {
        return fields.clone();
    }
}
