/*
 * Immutable holder for one payment's statistics values, set once by a constructor and read through
 * getters. Stat.pay copies five of them into a report map. The payment method is kept as the raw
 * string and turned into a StatConstant.PayWay number on request by getIntPayWay.
 */
package com.ft.login.stat;

public class PayStatData {
    //VIP时长
    private final int vipDuration;
    //套餐金额
    private final String productPrice;
    //支付金额
    private final String payAmount;
    //折扣
    private final int discount;
    //支付方式，由 getIntPayWay 转换为 StatConstant.PayWay
    private final String payWay;
    //支付时长
    private final int payDuration;

    /**
     * Shorter form for callers without a payment duration; it sets payDuration to 0.
     */
    public PayStatData(int vipDuration, String productPrice, String payAmount, int discount, String payWay) {
        this(vipDuration, productPrice, payAmount, discount, payWay, 0);
    }

    public PayStatData(int vipDuration, String productPrice, String payAmount, int discount, String payWay, int payDuration) {
        this.vipDuration = vipDuration;
        this.productPrice = productPrice;
        this.payAmount = payAmount;
        this.discount = discount;
        this.payWay = payWay;
        this.payDuration = payDuration;
    }

    public int getVipDuration() {
        return vipDuration;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public int getDiscount() {
        return discount;
    }

    public String getPayWay() {
        return payWay;
    }

    /**
     * Matches the name case-insensitively against six known names, for example "WXPay" gives 2.
     * Anything else, including null, gives PayWay.UNKNOWN (0), because equalsIgnoreCase returns
     * false for a null argument.
     */
    public int getIntPayWay(){
        if ("alipay".equalsIgnoreCase(payWay)){
            return StatConstant.PayWay.ALIPAY;
        } else if ("wxpay".equalsIgnoreCase(payWay)){
            return StatConstant.PayWay.WXPAY;
        } else if ("ylpay".equalsIgnoreCase(payWay)){
            return StatConstant.PayWay.YLPAY;
        } else if ("jdpay".equalsIgnoreCase(payWay)){
            return StatConstant.PayWay.JDPAY;
        } else if ("googlepay".equalsIgnoreCase(payWay)){
            return StatConstant.PayWay.GOOGLEPAY;
        }else if ("qqpay".equalsIgnoreCase(payWay)){
            return StatConstant.PayWay.QQPAY;
        } else {
            return StatConstant.PayWay.UNKNOWN;
        }
    }

    /**
     * This value is not among those that Stat.pay reports.
     */
    public int getPayDuration() {
        return payDuration;
    }
}
