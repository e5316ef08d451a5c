/*
 * Wraps a single invite description string with a setter and getter; it is not Serializable.
 */
package com.ft.login.bean;

public class InviteDescData {

    private String invite_desc;

    public void setInvite_desc(String invite_desc) {
        this.invite_desc = invite_desc;
    }

    public String getInvite_desc() {
        return invite_desc;
    }
}
