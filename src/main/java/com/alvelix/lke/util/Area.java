/*
 * Pairs a key with a display value; toString returns only the value, while getKey still yields the
 * key.
 */
package com.alvelix.lke.util;

/**
 * 键值对(地区、选项), 滚轮显示toString即值
 */
public class Area {

    private String key;
    private String value;

    public Area(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
