/*
 * Carries a set of int flags and string values as a serializable bean, each private field paired
 * with a plain getter and setter with no logic between them.
 */
package com.ft.login.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class structure, and adding,
 * removing or changing members makes older serialized instances fail to deserialize.
 */
public class SfUserInfoData implements Serializable {

    /**
     * The int fields default to 0 and the String fields to null until their setters are called.
     */
    private int sf_tk_line_access;
    private int show_sf_layer;
    private int show_sf_gift;
    private int show_sf_banner;
    private int show_sf_my_lottery;
    private int show_sf_meal;
    private String sf_act_url;
    private String sf_banner_img_url;
    private String t_line_name;
    private String t_line_remark;

    public void setShow_sf_layer(int show_sf_layer) {
        this.show_sf_layer = show_sf_layer;
    }

    public void setSf_tk_line_access(int sf_tk_line_access) {
        this.sf_tk_line_access = sf_tk_line_access;
    }

    public void setShow_sf_gift(int show_sf_gift) {
        this.show_sf_gift = show_sf_gift;
    }

    public void setShow_sf_banner(int show_sf_banner) {
        this.show_sf_banner = show_sf_banner;
    }

    public void setShow_sf_my_lottery(int show_sf_my_lottery) {
        this.show_sf_my_lottery = show_sf_my_lottery;
    }

    public void setShow_sf_meal(int show_sf_meal) {
        this.show_sf_meal = show_sf_meal;
    }

    public void setSf_act_url(String sf_act_url) {
        this.sf_act_url = sf_act_url;
    }

    public void setSf_banner_img_url(String sf_banner_img_url) {
        this.sf_banner_img_url = sf_banner_img_url;
    }

    public void setT_line_name(String t_line_name) {
        this.t_line_name = t_line_name;
    }

    public void setT_line_remark(String t_line_remark) {
        this.t_line_remark = t_line_remark;
    }

    public String getT_line_name() {
        return t_line_name;
    }

    public String getT_line_remark() {
        return t_line_remark;
    }

    public String getSf_banner_img_url() {
        return sf_banner_img_url;
    }

    public int getShow_sf_my_lottery() {
        return show_sf_my_lottery;
    }

    public int getShow_sf_meal() {
        return show_sf_meal;
    }

    public String getSf_act_url() {
        return sf_act_url;
    }

    public int getShow_sf_gift() {
        return show_sf_gift;
    }

    public int getShow_sf_banner() {
        return show_sf_banner;
    }

    public int getShow_sf_layer() {
        return show_sf_layer;
    }

    public int getSf_tk_line_access() {
        return sf_tk_line_access;
    }

}
