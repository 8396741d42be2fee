/*
 * Holds the flags of one calendar day, filled through setters and read by the drawing side. Four
 * flags (inCurrentPeriod, periodDay, ovulationDay, ovulationPeriod) are read only through the
 * has...Mark methods. isActive, isStartDay and isEndDay return the same fields as isInMonth,
 * isPeriodStart and isPeriodEnd.
 */
package com.alvelix.lke.util;

/**
 * 日历中一天的状态
 */
public class CycleState {

    private boolean checked;
    private boolean inMonth;
    /**
     * Year, month and day in that order, as toDateString reads them.
     */
    private int[] date;
    private String note;
    private boolean inCurrentPeriod;
    private boolean periodDay;
    private boolean ovulationDay;
    private boolean ovulationPeriod;
    private boolean periodStart;
    private boolean periodEnd;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isInMonth() {
        return inMonth;
    }

    public void setInMonth(boolean inMonth) {
        this.inMonth = inMonth;
    }

    /**
     * Returns the stored array itself, so a caller's change to it changes this day.
     */
    public int[] getDate() {
        return date;
    }

    public void setDate(int[] date) {
        this.date = date;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setInCurrentPeriod(boolean inCurrentPeriod) {
        this.inCurrentPeriod = inCurrentPeriod;
    }

    public void setPeriodDay(boolean periodDay) {
        this.periodDay = periodDay;
    }

    public void setOvulationDay(boolean ovulationDay) {
        this.ovulationDay = ovulationDay;
    }

    public void setOvulationPeriod(boolean ovulationPeriod) {
        this.ovulationPeriod = ovulationPeriod;
    }

    public boolean isPeriodStart() {
        return periodStart;
    }

    public void setPeriodStart(boolean periodStart) {
        this.periodStart = periodStart;
    }

    public boolean isPeriodEnd() {
        return periodEnd;
    }

    public void setPeriodEnd(boolean periodEnd) {
        this.periodEnd = periodEnd;
    }

    /**
     * 例如2016-4-1
     */
    public String toDateString() {
        // Parts are joined without zero padding, so month 4 stays 4; a null or shorter array
        // throws.
        return date[0] + "-" + date[1] + "-" + date[2];
    }

    // 记录的经期
    public boolean hasRedMark() {
        return inCurrentPeriod;
    }

    // 预测的经期
    public boolean hasPinkMark() {
        return periodDay;
    }

    // 排卵日
    public boolean hasVioletMark() {
        return ovulationDay;
    }

    // 排卵期
    public boolean hasLightVioletMark() {
        return ovulationPeriod;
    }

    public boolean isActive() {
        return inMonth;
    }

    public boolean isStartDay() {
        return periodStart;
    }

    public boolean isEndDay() {
        return periodEnd;
    }
}
