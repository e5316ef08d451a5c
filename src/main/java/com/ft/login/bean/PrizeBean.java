/*
 * Mirrors one page of prize records: paging fields such as current_page, last_page, per_page,
 * total and page URLs, and the list of entries in data. All fields are public and uninitialized,
 * so the URLs and data are null until filled.
 */
package com.ft.login.bean;

import java.util.List;

public class PrizeBean {

    public int current_page;
    public String first_page_url;
    public int from;
    public int last_page;
    public String last_page_url;
    public String next_page_url;
    public String path;
    public int per_page;
    /**
     * Typed Object, unlike the other page URLs, so it can hold any value put there, and toString
     * prints it without quotes.
     */
    public Object prev_page_url;
    public int to;
    public int total;
    public List<DataBean> data;

    @Override
    public String toString() {
        // Printing data uses the List's toString, which calls DataBean.toString for each entry; a
        // null data list prints as null.
        return "PrizeBean{" +
                "current_page=" + current_page +
                ", first_page_url='" + first_page_url + '\'' +
                ", from=" + from +
                ", last_page=" + last_page +
                ", last_page_url='" + last_page_url + '\'' +
                ", next_page_url='" + next_page_url + '\'' +
                ", path='" + path + '\'' +
                ", per_page=" + per_page +
                ", prev_page_url=" + prev_page_url +
                ", to=" + to +
                ", total=" + total +
                ", data=" + data +
                '}';
    }

    /**
     * One prize entry; static, so it can be created without a PrizeBean instance.
     */
    public static class DataBean {
        public int id;
        public int prize_id;
        public int prize_code;
        public int uid;
        public String prize_name;
        public String prize_img_url;
        public String created_at;

        @Override
        public String toString() {
            return "DataBean{" +
                    "id=" + id +
                    ", prize_id=" + prize_id +
                    ", prize_code=" + prize_code +
                    ", uid=" + uid +
                    ", prize_name='" + prize_name + '\'' +
                    ", prize_img_url='" + prize_img_url + '\'' +
                    ", created_at='" + created_at + '\'' +
                    '}';
        }
    }
}
