/*
 * Bundles purchase details (user id, product id, listid, setmeal id, purchase token and pay
 * amount) as five text fields and one int, with setters, getters and a toString. Every field
 * starts as an empty string or 0, so toString shows no null unless a setter passed one.
 */
package com.ft.login.bean;

import java.io.Serializable;

public class DeveloperPayload implements Serializable {
    private String userId = "";
    private String productId = "";
    private String listid = "";
    private int setmealId = 0;
    private String purchaseToken = "";
    private String payAmt = "";

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setListid(String listid) {
        this.listid = listid;
    }

    public void setSetmealId(int setmealId) {
        this.setmealId = setmealId;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setPayAmt(String payAmt) {
        this.payAmt = payAmt;
    }

    public String getUserId() {
        return userId;
    }

    public String getProductId() {
        return productId;
    }

    public String getListid() {
        return listid;
    }

    public int getSetmealId() {
        return setmealId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPayAmt() {
        return payAmt;
    }

    @Override
    public String toString() {
        // setmealId is an int but is printed inside single quotes like the text fields, and the
        // purchase token is printed in full.
        return "DeveloperPayload{" +
                "userId='" + userId + '\'' +
                ", productId='" + productId + '\'' +
                ", listid='" + listid + '\'' +
                ", setmealId='" + setmealId + '\'' +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", payAmt='" + payAmt + '\'' +
                '}';
    }
}
