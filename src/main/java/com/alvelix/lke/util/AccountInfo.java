package com.alvelix.lke.util;

import java.io.Serializable;

/**
 * 订单商品: name为goods_id, address为spec_id, phone为商品名, email为数量, company为缩略图, remark为订购方式
 */
public class AccountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String address;
    private String phone;
    private String email;
    private String company;
    private String remark;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
