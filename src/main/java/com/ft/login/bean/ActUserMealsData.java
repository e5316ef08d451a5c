/*
 * Carries one meal option with uid, name, duration, price and prize_id, plus a select flag and
 * count that start as false and 0. It is Serializable with no serialVersionUID, so the JVM derives
 * the stream version from the class shape and any field change breaks reading older streams.
 */
package com.ft.login.bean;

import java.io.Serializable;

public class ActUserMealsData implements Serializable {

    private int uid;
    private String name;
    private int duration;
    /**
     * Price is text while duration is an int; nothing here converts between them.
     */
    private String price;
    private boolean select = false;
    private int count = 0;
    private int prize_id;

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public boolean isSelect() {
        return select;
    }

    public void setPrize_id(int prize_id) {
        this.prize_id = prize_id;
    }

    public int getPrize_id() {
        return prize_id;
    }

    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public int getDuration() {
        return duration;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        // Prints prize_id first, ahead of uid, and wraps name and price in single quotes.
        return "ActUserMealsData{" +
                "prize_id=" + prize_id +
                ", uid=" + uid +
                ", name='" + name + '\'' +
                ", duration=" + duration +
                ", price='" + price + '\'' +
                ", select=" + select +
                ", count=" + count +
                '}';
    }
}
