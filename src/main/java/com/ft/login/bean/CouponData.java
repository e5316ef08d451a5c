/*
 * Holds one coupon with the same fields as the stored coupon record but no database annotations,
 * plus a settable id and a helper that turns the text amount into a number. Only getAmountValue
 * does any work; the rest are plain setters and getters.
 */
package com.ft.login.bean;

import java.io.Serializable;

public class CouponData implements Serializable {

    private static final long serialVersionUID = 8289169958434959333L;
    public int id = 0;

    private String amount;
    private String floor_pay_amount;
    private String beg_expired_at;
    private String end_expired_at;
    private Integer state = 1;
    private boolean is_use = false;
    private String type = "wx";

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

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public boolean isIs_use() {
        return is_use;
    }


    public String getAmount() {
        return amount;
    }

    // amount is given in cents
    public Float getAmountValue() {
        // Dividing by the float 100.00f keeps the fraction: "1250" gives 1250 / 100.00f = 12.5. A
        // null amount or text that is not a whole number, such as "12.5", makes Integer.valueOf
        // throw NumberFormatException.
        return Integer.valueOf(amount) / 100.00f;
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
