/*
 * Holds one notice with its app name, platform, title, landing name, jump URL and attachment; only
 * getNotice transforms data, and every other getter returns its field as set.
 */
package com.ft.login.bean;

import java.io.Serializable;

public class GetNoticeData implements Serializable {

    private static final long serialVersionUID = 1558561445987218098L;
    private String app_name;
    private String notice;
    /**
     * Boxed Integer, so platform stays null until set.
     */
    private Integer platform;
    private String attach;
    private String jump_url;

    private String title;
    private String landing_name;

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public void setJump_url(String jump_url) {
        this.jump_url = jump_url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLanding_name(String landing_name) {
        this.landing_name = landing_name;
    }

    public String getTitle() {
        return title;
    }

    public String getLanding_name() {
        return landing_name;
    }

    public String getJump_url() {
        return jump_url;
    }

    public Integer getPlatform() {
        return platform;
    }

    public String getApp_name() {
        return app_name;
    }

    // turns escaped line breaks and tabs into real ones
    public String getNotice() {
        // The Java literal "\\\\n" is the three characters backslash, backslash, n; text with a
        // single backslash before n is left unchanged. The result is written back to the field, so
        // a second call finds nothing left to replace, and a null notice throws
        // NullPointerException here.
        notice = notice.replace("\\\\n", "\n");
        notice = notice.replace("\\\\t", "\t");
        return notice;
    }

    public String getAttach() {
        return attach;
    }
}
