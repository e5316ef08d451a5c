/*
 * Holds one rolling notice as six boxed Integer codes and six text fields, with setters, getters
 * and a toString that prints all twelve. Objects come from the empty constructor followed by
 * setters, or from the five-argument constructor that fills only title, notice, url_type, jump_url
 * and img_url. No field has a default, so anything not set reads as null.
 */
package com.ft.login.bean;

import java.io.Serializable;

public class RollNoticeData implements Serializable {

    private static final long serialVersionUID = 1971652280918104440L;

    private Integer platform;
    private Integer extend_source;
    private Integer notice_type;
    private Integer level;
    private String app_name;
    private String title;
    private String notice;
    private String landing_name;
    private String jump_url;
    private String img_url;
    private Integer url_type;
    private Integer state;

    /**
     * Declaring the five-argument constructor removes Java's implicit no-argument one, so this
     * explicit constructor keeps new RollNoticeData() available.
     */
    public RollNoticeData() {
    }

    /**
     * Argument order is title, notice, url_type, jump_url, img_url, so the Integer sits between
     * the text fields; the other seven fields stay null.
     */
    public RollNoticeData(String title, String notice, Integer url_type, String jump_url,String img_url) {
        this.title = title;
        this.notice = notice;
        this.url_type = url_type;
        this.jump_url = jump_url;
        this.img_url = img_url;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public void setExtend_source(Integer extend_source) {
        this.extend_source = extend_source;
    }

    public void setNotice_type(Integer notice_type) {
        this.notice_type = notice_type;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public void setLanding_name(String landing_name) {
        this.landing_name = landing_name;
    }

    public void setJump_url(String jump_url) {
        this.jump_url = jump_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public void setUrl_type(Integer url_type) {
        this.url_type = url_type;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Integer getPlatform() {
        return platform;
    }

    public Integer getExtend_source() {
        return extend_source;
    }

    public Integer getNotice_type() {
        return notice_type;
    }

    public Integer getLevel() {
        return level;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the text exactly as set, with no escape conversion, unlike GetNoticeData.getNotice.
     */
    public String getNotice() {
        return notice;
    }

    public String getLanding_name() {
        return landing_name;
    }

    public String getJump_url() {
        return jump_url;
    }

    public String getImg_url() {
        return img_url;
    }

    /**
     * Boxed, so unboxing a null url_type into an int throws NullPointerException.
     */
    public Integer getUrl_type() {
        return url_type;
    }

    public Integer getState() {
        return state;
    }

    @Override
    public String toString() {
        // Text fields are wrapped in single quotes and Integer fields are not; null values print
        // as null.
        return "RollNoticeData{" +
                "platform=" + platform +
                ", extend_source=" + extend_source +
                ", notice_type=" + notice_type +
                ", level=" + level +
                ", app_name='" + app_name + '\'' +
                ", title='" + title + '\'' +
                ", notice='" + notice + '\'' +
                ", landing_name='" + landing_name + '\'' +
                ", jump_url='" + jump_url + '\'' +
                ", img_url='" + img_url + '\'' +
                ", url_type=" + url_type +
                ", state=" + state +
                '}';
    }
}
