/*
 * Holds one payment order as plain fields: listid, phone and email, channel, pay type, setmeal,
 * sale type, flow, duration, prices, state, attachment and two timestamps. Nothing is annotated
 * for ORMLite and no field has a default, so each getter returns null until its setter runs. Most
 * values, including numbers such as price, pay_amt and duration, are kept as text and are never
 * parsed here.
 */
package com.ft.login.bean;

import java.io.Serializable;

public class PayOrderData implements Serializable {
    /**
     * Pinned stream version, so serialized orders stay readable after compatible edits to the
     * class.
     */
    private static final long serialVersionUID = -5030021765163704469L;
    private String listid;
    private String phone;
    private String email;
    private String out_channel;
    private String pay_type;
    /**
     * setmeal_id is text here, while DeveloperPayload keeps its setmealId as an int; converting
     * between them is left to callers.
     */
    private String setmeal_id;
    private String type;
    /**
     * sale_type and state are boxed Integers, so unboxing either into an int while it is still
     * null throws NullPointerException.
     */
    private Integer sale_type;
    private String flow;
    private String duration;
    /**
     * price, sale_price and pay_amt are three separate text values; nothing here checks that they
     * agree or computes one from another.
     */
    private String price;
    private String sale_price;
    private String pay_amt;
    private Integer state;
    private String attach;
    /**
     * Both timestamps are raw text with no parsing or format check.
     */
    private String successed_at;
    private String created_at;

    public void setListid(String listid) {
        this.listid = listid;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setOut_channel(String out_channel) {
        this.out_channel = out_channel;
    }

    public void setPay_type(String pay_type) {
        this.pay_type = pay_type;
    }

    public void setSetmeal_id(String setmeal_id) {
        this.setmeal_id = setmeal_id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSale_type(Integer sale_type) {
        this.sale_type = sale_type;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSale_price(String sale_price) {
        this.sale_price = sale_price;
    }

    public void setPay_amt(String pay_amt) {
        this.pay_amt = pay_amt;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public void setSuccessed_at(String successed_at) {
        this.successed_at = successed_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getListid() {
        return listid;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getOut_channel() {
        return out_channel;
    }

    public String getPay_type() {
        return pay_type;
    }

    public String getSetmeal_id() {
        return setmeal_id;
    }

    public String getType() {
        return type;
    }

    public Integer getSale_type() {
        return sale_type;
    }

    public String getFlow() {
        return flow;
    }

    public String getDuration() {
        return duration;
    }

    public String getPrice() {
        return price;
    }

    public String getSale_price() {
        return sale_price;
    }

    public String getPay_amt() {
        return pay_amt;
    }

    public Integer getState() {
        return state;
    }

    public String getAttach() {
        return attach;
    }

    public String getSuccessed_at() {
        return successed_at;
    }

    public String getCreated_at() {
        return created_at;
    }
}
