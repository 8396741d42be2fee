/*
 * Plain holder for one in-site message row; every field, the read flag and add time included, is a
 * String kept exactly as set, so callers do any parsing or comparing.
 */
package com.alvelix.lke.util;

/**
 * 站内信列表项
 */
public class MailItem {

    private String id;
    private String isRead;
    private String title;
    private String addTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }
}
