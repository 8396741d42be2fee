/*
 * Plain holder for one resource library row; every field is a String stored exactly as set, with
 * no parsing or checks.
 */
package com.alvelix.lke.util;

/**
 * 资源库列表项
 */
public class TextFields {

    private String resId;
    private String headIco;
    /**
     * A String like the rest, so any numeric sort or sum needs parsing by the caller, which throws
     * on non-digits.
     */
    private String popNum;
    private String resCome;
    private String title;

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public String getHeadIco() {
        return headIco;
    }

    public void setHeadIco(String headIco) {
        this.headIco = headIco;
    }

    public String getPopNum() {
        return popNum;
    }

    public void setPopNum(String popNum) {
        this.popNum = popNum;
    }

    public String getResCome() {
        return resCome;
    }

    public void setResCome(String resCome) {
        this.resCome = resCome;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
