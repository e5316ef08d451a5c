/*
 * Describes one coupon row for ORMLite: the annotated fields are table columns, while is_use and
 * type are plain fields that are never stored. Amounts and dates stay as text, and state is a
 * boxed Integer that defaults to 1.
 */
package com.ft.login.bean;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Coupon implements Serializable {

    private static final long serialVersionUID = 3270625891263050923L;
    /**
     * Generated by ORMLite on insert; there is no setter, so only direct writes to this public
     * field or the database set it.
     */
    @DatabaseField(generatedId = true)
    public int id = 0;

    @DatabaseField
    private String coupon_id;
    @DatabaseField
    private String amount;
    @DatabaseField
    private String floor_pay_amount;
    /**
     * Boxed, so setState(null) is accepted and getState can then return null.
     */
    @DatabaseField
    private Integer state = 1;
    @DatabaseField
    private String beg_expired_at;
    @DatabaseField
    private String end_expired_at;

    private boolean is_use = false;
    private String type = "wx";

    public void setCoupon_id(String coupon_id) {
        this.coupon_id = coupon_id;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setFloor_pay_amount(String floor_pay_amount) {
        this.floor_pay_amount = floor_pay_amount;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setBeg_expired_at(String beg_expired_at) {
        this.beg_expired_at = beg_expired_at;
    }

    public void setEnd_expired_at(String end_expired_at) {
        this.end_expired_at = end_expired_at;
    }

    public void setIs_use(boolean is_use) {
        this.is_use = is_use;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public boolean isIs_use() {
        return is_use;
    }

    public String getCoupon_id() {
        return coupon_id;
    }

    public String getAmount() {
        return amount;
    }

    public String getFloor_pay_amount() {
        return floor_pay_amount;
    }

    public Integer getState() {
        return state;
    }

    public String getBeg_expired_at() {
        return beg_expired_at;
    }

    public String getEnd_expired_at() {
        return end_expired_at;
    }


}
