/*
 * Carries one payment route (merchant number, bank channel, out channel and pay type) as four
 * nullable text fields with setters and getters.
 */
package com.ft.login.bean;

import java.io.Serializable;

public class PayRouteData implements Serializable {
    /**
     * Explicit stream version keeps serialized routes readable across compatible changes.
     */
    private static final long serialVersionUID = 4919865662962830934L;

    private String merch_no;
    private String bank_channel;
    /**
     * out_channel and pay_type share names with PayOrderData fields, but nothing here links the
     * two classes.
     */
    private String out_channel;
    private String pay_type;

    public void setMerch_no(String merch_no) {
        this.merch_no = merch_no;
    }

    public void setBank_channel(String bank_channel) {
        this.bank_channel = bank_channel;
    }

    public void setOut_channel(String out_channel) {
        this.out_channel = out_channel;
    }

    public void setPay_type(String pay_type) {
        this.pay_type = pay_type;
    }

    public String getMerch_no() {
        return merch_no;
    }

    public String getBank_channel() {
        return bank_channel;
    }

    public String getOut_channel() {
        return out_channel;
    }

    public String getPay_type() {
        return pay_type;
    }
}
