/*
 * A plain holder for one order item's ids, name, count, thumbnail and buy-mode name, all kept as
 * strings with no checks; each field is null until its setter runs. Being Serializable, it can be
 * put into a Bundle or an Intent extra.
 */
package com.alvelix.lke.util;

import java.io.Serializable;

/**
 * 订单商品, 字段对应见RequestHelper.parseOrder
 */
public class AccountInfo implements Serializable {

    /**
     * A fixed id keeps already serialized objects readable as long as the field changes stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String goodsId;
    private String specId;
    private String goodsName;
    private String goodsNumber;
    private String thumb;
    private String buyModeName;

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getSpecId() {
        return specId;
    }

    public void setSpecId(String specId) {
        this.specId = specId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsNumber() {
        return goodsNumber;
    }

    public void setGoodsNumber(String goodsNumber) {
        this.goodsNumber = goodsNumber;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getBuyModeName() {
        return buyModeName;
    }

    public void setBuyModeName(String buyModeName) {
        this.buyModeName = buyModeName;
    }
}
