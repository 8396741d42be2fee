/*
 * Serializable holder for one order as plain Strings plus an array of AccountInfo items. Money
 * values and the can... and twiceBuy flags are kept as text exactly as set; this class neither
 * parses nor checks any of them, so callers compare or convert the text themselves.
 */
package com.alvelix.lke.util;

import java.io.Serializable;

/**
 * 订单, 字段对应见RequestHelper.parseOrder
 */
public class RecordInfo implements Serializable {

    /**
     * Java serialization compares this value on reading; keeping it at 1L lets streams written
     * before a compatible field change still read, while changing it makes them fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String orderSn;
    private String payLogId;
    private String buyModeName;
    private String addTime;
    private String status;
    private String statusName;
    private String payId;
    private String payName;
    private String payQrcode;
    private String alipayPayInfo;
    private String shippingFee;
    /**
     * Fees are kept as text; any sum or comparison needs parsing by the caller.
     */
    private String totalFee;
    private String orderAmount;
    /**
     * This flag and the three after it are Strings, not booleans, so callers compare their text;
     * null means never set.
     */
    private String canCancel;
    private String canPay;
    private String canShip;
    private String canLogistics;
    private String twiceBuy;
    /**
     * Stored and returned by reference without copying, so changes through either side show in
     * this order; serializing it needs each element to be serializable at run time.
     */
    private AccountInfo[] items;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrderSn(String orderSn) {
        this.orderSn = orderSn;
    }

    public void setPayLogId(String payLogId) {
        this.payLogId = payLogId;
    }

    public void setBuyModeName(String buyModeName) {
        this.buyModeName = buyModeName;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public void setPayName(String payName) {
        this.payName = payName;
    }

    public void setPayQrcode(String payQrcode) {
        this.payQrcode = payQrcode;
    }

    public String getAlipayPayInfo() {
        return alipayPayInfo;
    }

    public void setAlipayPayInfo(String alipayPayInfo) {
        this.alipayPayInfo = alipayPayInfo;
    }

    public String getShippingFee() {
        return shippingFee;
    }

    public void setShippingFee(String shippingFee) {
        this.shippingFee = shippingFee;
    }

    public String getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(String totalFee) {
        this.totalFee = totalFee;
    }

    public void setOrderAmount(String orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getCanCancel() {
        return canCancel;
    }

    public void setCanCancel(String canCancel) {
        this.canCancel = canCancel;
    }

    public String getCanPay() {
        return canPay;
    }

    public void setCanPay(String canPay) {
        this.canPay = canPay;
    }

    public String getCanShip() {
        return canShip;
    }

    public void setCanShip(String canShip) {
        this.canShip = canShip;
    }

    public String getCanLogistics() {
        return canLogistics;
    }

    public void setCanLogistics(String canLogistics) {
        this.canLogistics = canLogistics;
    }

    public String getTwiceBuy() {
        return twiceBuy;
    }

    public void setTwiceBuy(String twiceBuy) {
        this.twiceBuy = twiceBuy;
    }

    public AccountInfo[] getItems() {
        return items;
    }

    public void setItems(AccountInfo[] items) {
        this.items = items;
    }
}
