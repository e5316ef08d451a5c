/*
 * Maps a pay-type string to the icon, result icon and name string resource ids for that way of
 * paying, through the static getDataByType factory. The five accepted keys are private constants,
 * so callers must pass the matching literal text. The selection flag is the only state changed
 * after creation.
 */
package com.ft.login.bean;

import com.ft.login.R;

public class PayWayData {
    private static final String GOOGLE_PAY = "googlepay";
    private static final String WX_PAY = "wxpay";
    private static final String ALI_PAY = "alipay";
    private static final String YL_PAY = "ylpay";
    private static final String JD_PAY = "jdpay";
    private String type;
    private int icon = 0;
    private int payResultIcon = 0;
    private int nameId = 0;
    /**
     * Not set by the factory, so every new object starts unselected.
     */
    private boolean isSelect = false;

    // returns null for an unknown pay type
    public static PayWayData getDataByType(String type) {
        PayWayData data = new PayWayData();
        data.type = type;
        // Matching is exact and case-sensitive, so "WXPAY" falls to default; a null type throws
        // NullPointerException here because a String switch calls hashCode first.
        switch (type) {
            case WX_PAY:
                data.icon = R.mipmap.wx_icon;
                data.payResultIcon = R.drawable.weixin_pay;
                data.nameId = R.string.wx_pay;
                break;
            case ALI_PAY:
                data.icon = R.mipmap.zfb_icon;
                data.payResultIcon = R.drawable.zhifubao_pay;
                data.nameId = R.string.ali_pay;
                break;
            case YL_PAY:
                data.icon = R.mipmap.yl_icon_small;
                data.payResultIcon = R.mipmap.yl_icon;
                data.nameId = R.string.yl_pay;
                break;
            case JD_PAY:
                data.icon = R.mipmap.jd_icon_small;
                data.payResultIcon = R.mipmap.jd_icon;
                data.nameId = R.string.jd_pay;
                break;
            case GOOGLE_PAY:
                data.icon = R.mipmap.guge;
                data.payResultIcon = R.mipmap.guge2;
                data.nameId = R.string.google_pay;
                break;
            default:
                return null;
        }
        return data;
    }

    public String getType() {
        return type;
    }

    public int getIcon() {
        return icon;
    }

    public int getNameId() {
        return nameId;
    }

    public int getPayResultIcon() {
        return payResultIcon;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    @Override
    public String toString() {
        // Labels the output ChannelData, prints nameId as the raw resource number under name, and
        // leaves out payResultIcon.
        return "ChannelData{" +
                "type='" + type + '\'' +
                ", icon=" + icon +
                ", name='" + nameId + '\'' +
                ", isSelect=" + isSelect +
                '}';
    }
}
