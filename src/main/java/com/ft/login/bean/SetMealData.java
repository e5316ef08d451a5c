/*
 * Describes one purchasable plan as a serializable bean: id, type, a display text held in flow, a
 * duration with its unit, list and sale prices for the local and Google regions, promotion
 * settings, a selection flag and a remark. Most members only store or return a field.
 * getFinalPrice and getGoogleFinalPrice choose between list and sale price from sale_type, and
 * getPriceUnit turns duration and duration_unit into a label built from the app's string
 * resources. Prices and duration are kept as strings, so parsing is left to callers, apart from
 * the Integer.parseInt calls in getPriceUnit.
 */
package com.ft.login.bean;

import android.content.Context;

import com.ft.login.R;

import java.io.Serializable;

public class SetMealData implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized plans readable after compatible class changes;
     * altering it breaks deserialization of older data.
     */
    private static final long serialVersionUID = -7548511059297828661L;
    private String id = "";
    private String type = "2";
    private String flow = "";//流量（套餐名)
    /**
     * The default "1" is numeric so getPriceUnit works on a fresh instance; any non-numeric value,
     * including "", makes that method throw NumberFormatException.
     */
    private String duration = "1";//有效期
    private String price = "0";//原价
    private String sale_price = "0";//销售价格
    /**
     * getFinalPrice and getGoogleFinalPrice compare this against 1 by unboxing it, so a null
     * sale_type makes both throw NullPointerException.
     */
    private Integer sale_type = 1;//1:普通，其他:促销
    private Integer state;
    private String created_at;//创建时间
    private String updated_at;
    private Integer promote_type = 1;
    /**
     * Plain selection flag, false unless the nine-argument constructor or setSelect sets it.
     */
    private boolean select = false;
    private Integer promote_duration = 0;
    private int discount_type = 1;
    private String remark = "";
    /**
     * Read and written through two getter/setter pairs, getProductId/setProductId and
     * getProduct_id/setProduct_id, which all touch this single field.
     */
    private String product_id = "";//google pay使用
    private String us_price = "0";//google区域的原价
    private String us_sale_price = "00";//google区域的销售价格

    private String selectType = "";

    /**
     * getPriceUnit treats 1 as months and every other value as days; it defaults to 1, so a plan
     * is counted in months unless this is changed.
     */
    private Integer duration_unit = 1;//1:月，其他:天


    public SetMealData() {
    }

    /**
     * @param id：           套餐 id
     * @param type：         类型
     * @param flow：         当前套餐的 text
     * @param duration：     有效期
     * @param price：        套餐的原价
     * @param sale_price：   套餐的促销售价
     * @param sale_type：    1:普通，其他:促销
     * @param promote_type： 促销类型
     */
    public SetMealData(String id, String type, String flow, String duration, String price, String sale_price,
                       Integer sale_type, Integer promote_type) {
        // Fields not passed here keep their initializers, so select stays false, product_id is ""
        // and duration_unit is 1.
        this.id = id;
        this.type = type;
        this.flow = flow;
        this.duration = duration;
        this.price = price;
        this.sale_price = sale_price;
        this.sale_type = sale_type;
        this.promote_type = promote_type;
    }

    /**
     * @param id：           套餐 id
     * @param type：         类型
     * @param flow：         当前套餐的 text
     * @param duration：     有效期
     * @param price：        套餐的原价
     * @param sale_price：   套餐的促销售价
     * @param sale_type：    1:普通，其他:促销
     * @param promote_type： 促销类型
     * @param select：       赋值是否选中状态
     */
    public SetMealData(String id, String type, String flow, String duration, String price, String sale_price, Integer sale_type,
                       Integer promote_type, boolean select) {
        // Same assignments as the eight-argument constructor plus select.
        this.id = id;
        this.type = type;
        this.flow = flow;
        this.duration = duration;
        this.price = price;
        this.sale_price = sale_price;
        this.sale_type = sale_type;
        this.promote_type = promote_type;
        this.select = select;
    }

    public void setSale_price(String sale_price) {
        this.sale_price = sale_price;
    }

    public void setSale_type(Integer sale_type) {
        this.sale_type = sale_type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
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

    public void setState(Integer state) {
        this.state = state;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setPromote_type(Integer promote_type) {
        this.promote_type = promote_type;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public void setPromote_duration(Integer promote_duration) {
        this.promote_duration = promote_duration;
    }

    public void setDiscount_type(int discount_type) {
        this.discount_type = discount_type;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Both setProductId and setProduct_id assign product_id, so either name may be used by the
     * code that fills this bean.
     */
    public void setProductId(String product_id) {
        this.product_id = product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public void setUs_price(String us_price) {
        this.us_price = us_price;
    }

    public void setUs_sale_price(String us_sale_price) {
        this.us_sale_price = us_sale_price;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getSelectType() {
        return selectType;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getUs_price() {
        return us_price;
    }

    public String getUs_sale_price() {
        return us_sale_price;
    }

    public String getProductId() {
        return product_id;
    }

    public int getDiscount_type() {
        return discount_type;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getPromote_duration() {
        return promote_duration;
    }

    public boolean isSelect() {
        return select;
    }

    public Integer getPromote_type() {
        return promote_type;
    }

    public String getSale_price() {
        return sale_price;
    }

    public Integer getSale_type() {
        return sale_type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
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

    public Integer getState() {
        return state;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    /**
     * 获取真实售价
     * 如果是普通套餐，则是 price
     * 如果是促销套餐，则是 sale_price
     */
    public String getFinalPrice() {
        // For example, with price "30" and sale_price "25", sale_type 1 returns "30" and sale_type
        // 2 returns "25".
        return sale_type == 1 ? price : sale_price;
    }

    /**
     * 获取google美区真实售价
     * 如果是普通套餐，则是 us_price
     * 如果是促销套餐，则是 us_sale_price
     */
    public String getGoogleFinalPrice() {
        // Uses the same sale_type rule as getFinalPrice with the Google-region pair: sale_type 1
        // returns us_price, any other value returns us_sale_price.
        return sale_type == 1 ? us_price : us_sale_price;
    }

    public int getDurationUnit() {
        return duration_unit;
    }

    public String getPriceUnit(Context context) {
        String priceUnit = "";
        // Month branch, traced: duration "1" gives the month string, "6" gives "6" plus
        // individual_month, "12" gives year, "24" gives "2" plus years, and "18" gives "18" plus
        // individual_month.
        if (getDurationUnit() == 1) {
            if (Integer.parseInt(duration) == 1) {
                priceUnit = context.getResources().getString(R.string.month);
            } else if (Integer.parseInt(duration) < 12) {
                priceUnit = duration + context.getResources().getString(R.string.individual_month);
            } else if (Integer.parseInt(duration) >= 12) {
                // Only exact multiples of 12 are shown in years; 12 maps to the singular year
                // string and larger multiples show the year count, for example 36 becomes "3" plus
                // years.
                if (Integer.parseInt(duration) % 12 == 0) {
                    if (Integer.parseInt(duration) / 12 == 1) {
                        priceUnit = context.getResources().getString(R.string.year);
                    } else {
                        priceUnit = Integer.parseInt(duration) / 12 + context.getResources().getString(R.string.years);
                    }
                } else {
                    // A duration of 12 or more that is not a multiple of 12 stays in months, so
                    // "18" yields "18" followed by individual_month.
                    priceUnit = duration + context.getResources().getString(R.string.individual_month);
                }
            }
        } else {
            // Day branch, used for any duration_unit other than 1: "1" gives the day string and
            // "7" gives "7" plus days.
            if (Integer.parseInt(duration) == 1) {
                priceUnit = context.getResources().getString(R.string.day);
            } else {
                priceUnit = duration + context.getResources().getString(R.string.days);
            }
        }
        return priceUnit;
    }

}
