/*
 * Describes one login device as an ORMLite row: a generated id plus login IP, device id, device
 * name and an int current_device marker, with every field non-null by default.
 */
package com.ft.login.bean;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class LoginDevice implements Serializable {

    private static final long serialVersionUID = 6611247880805125867L;
    /**
     * ORMLite fills this in on insert; the public field and setId both allow overwriting it.
     */
    @DatabaseField(generatedId = true)
    public int id = 0;
    @DatabaseField
    private String login_ip = "";
    @DatabaseField
    private String device_id = "";
    @DatabaseField
    private String device_name = "";
    /**
     * An int rather than a boolean, defaulting to 0; the code here gives no meaning to other
     * values.
     */
    @DatabaseField
    private int current_device = 0;

    public void setId(int id) {
        this.id = id;
    }

    public void setLogin_ip(String login_ip) {
        this.login_ip = login_ip;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public void setCurrent_device(int current_device) {
        this.current_device = current_device;
    }

    public int getCurrent_device() {
        return current_device;
    }

    public int getId() {
        return id;
    }

    public String getLogin_ip() {
        return login_ip;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getDevice_name() {
        return device_name;
    }
}
