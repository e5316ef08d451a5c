package com.ft.login.bean;

import java.io.Serializable;

/**
 * Serializable, but with no serialVersionUID. Every field starts as "", so callers can test
 * emptiness without null checks until a setter passes null.
 */
public class PayOrderResult implements Serializable {

    private String state = "";
    private String errorDetail = "";
    private String orderNum = "";
    private String paymentSchema = "";

    public void setState(String state) {
        this.state = state;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public void setPaymentSchema(String paymentSchema) {
        this.paymentSchema = paymentSchema;
    }

    public String getState() {
        return state;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getPaymentSchema() {
        return paymentSchema;
    }
}
