/*
 * Keeps one account's profile, session and plan data as fields that ORMLite maps to table columns
 * through @DatabaseField, so a record can be saved to a local table and read back. Every column
 * field is private behind a plain setter and getter, except id, which is also public. Apart from
 * phone, every field starts with a non-null default, so a freshly built object reads as empty
 * text, level 1 or zero rather than null. Serializable lets the whole object go through Java
 * object streams.
 */
package com.ft.login.bean;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Account implements Serializable {

    /**
     * Fixed stream version, so serialized copies stay readable across edits that keep the field
     * layout compatible instead of breaking whenever the JVM would compute a different value.
     */
    private static final long serialVersionUID = 7953634061635038315L;

    /**
     * ORMLite assigns this key when the row is inserted; leaving it at 0 tells ORMLite the row has
     * no key yet.
     */
    @DatabaseField(generatedId = true)
    public int id = 0;

    /**
     * The only field with no default, so getPhone returns null until setPhone runs or a stored row
     * supplies a value.
     */
    @DatabaseField
    private String phone;

    @DatabaseField
    private String email = "";

    @DatabaseField
    private String access_token = "";

    @DatabaseField
    private String platform = "";

    @DatabaseField
    private String app_name = "";

    @DatabaseField
    private String app_version = "";

    @DatabaseField
    private String ip = "";

    @DatabaseField
    private String device_name = "";

    @DatabaseField
    private String device_id = "";

    @DatabaseField
    private String user_id = "";

    /**
     * Coin and flow, like the expiry fields below, are kept as text; nothing here parses them, so
     * any arithmetic or date handling is left to callers.
     */
    @DatabaseField
    private String coin = "";

    @DatabaseField
    private String flow = "";

    /**
     * Starts at 1, not 0, so a new account reads as level 1 before any value is set.
     */
    @DatabaseField
    private int level = 1;

    @DatabaseField
    private String expire_at = "";

    @DatabaseField
    private String setmeal_expire_at = "";

    @DatabaseField
    private int setmeal_type = 0;

    @DatabaseField
    private String invite_code = "";

    /**
     * The gift fields and sf_tk_line_access default to the text "0" rather than an empty string,
     * so parsing them as numbers works on an unset object.
     */
    @DatabaseField
    private String gift_duration = "0";

    @DatabaseField
    private String gift_flow = "0";

    @DatabaseField
    private String sf_tk_line_access = "0";

    public void setId(int id) {
        this.id = id;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setCoin(String coin) {
        this.coin = coin;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setExpire_at(String expire_at) {
        this.expire_at = expire_at;
    }

    public void setSetmeal_expire_at(String setmeal_expire_at) {
        this.setmeal_expire_at = setmeal_expire_at;
    }


    public void setSetmeal_type(int setmeal_type) {
        this.setmeal_type = setmeal_type;
    }


    public void setInvite_code(String invite_code) {
        this.invite_code = invite_code;
    }

    public void setGift_duration(String gift_duration) {
        this.gift_duration = gift_duration;
    }

    public void setGift_flow(String gift_flow) {
        this.gift_flow = gift_flow;
    }

    public void setSf_tk_line_access(String sf_tk_line_access) {
        this.sf_tk_line_access = sf_tk_line_access;
    }

    public String getSf_tk_line_access() {
        return sf_tk_line_access;
    }

    public String getGift_duration() {
        return gift_duration;
    }

    public String getGift_flow() {
        return gift_flow;
    }


    public String getInvite_code() {
        return invite_code;
    }

    public int getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getPlatform() {
        return platform;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getApp_version() {
        return app_version;
    }

    public String getIp() {
        return ip;
    }

    public String getDevice_name() {
        return device_name;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getCoin() {
        return coin;
    }

    public String getFlow() {
        return flow;
    }

    public int getLevel() {
        return level;
    }

    public String getExpire_at() {
        return expire_at;
    }

    public String getSetmeal_expire_at() {
        return setmeal_expire_at;
    }


    public int getSetmeal_type() {
        return setmeal_type;
    }
}
