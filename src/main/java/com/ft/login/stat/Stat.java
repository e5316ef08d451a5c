/*
 * Builds one statistics event per call and sends it through MemberApi.statisticsReport. Each
 * method fills a new TreeMap with name "event", a StatConstant.Biz code that selects the event
 * kind, and positional parameters p1 to p5. The meaning of those parameters depends on the event
 * kind. Because the map is a TreeMap, its entries iterate in key order: biz, name, p1, p2 and so
 * on.
 */
package com.ft.login.stat;

import android.content.Context;

import com.ft.login.activity.MemberApi;
import com.ft.login.stat.StatConstant.Biz;

import java.util.TreeMap;

public class Stat {

    /**
     * 用户行为数据
     * @param p1 点击的开关/按钮
     * @param p2 开关/按钮的动作
     */
    public static void click(Context context, int p1, int p2) {
        TreeMap<String, Object> stats = new TreeMap<>();
        stats.put("name", "event");
        // The biz code decides how the receiver reads p1 and p2; here they are the switch or
        // button and its action.
        stats.put("biz", Biz.CLICK);
        stats.put("p1", p1);
        stats.put("p2", p2);
        MemberApi.statisticsReport(context, stats);
    }
    /**
     * 用户行为数据
     * 当前页面的标记
     * @param p1 页面，见相关常量 Page
     * @param p2 从哪里到达的，见 From
     * @param p3 打开页面时长
     */
    public static void showPage(Context context, int p1, int p2, long p3) {
        TreeMap<String, Object> stats = new TreeMap<>();
        stats.put("name", "event");
        stats.put("biz", Biz.PV);
        stats.put("p1", p1);
        stats.put("p2", p2);
        // p3 stays a long, so a long duration is sent without narrowing to int.
        stats.put("p3", p3);
        MemberApi.statisticsReport(context, stats);
    }

    /**
     * 用户行为数据
     * 启动数据
     */
    public static void launch(Context context) {
        // Launch and active events carry only name and biz, with no p parameters.
        TreeMap<String, Object> stats = new TreeMap<>();
        stats.put("name", "event");
        stats.put("biz", Biz.LAUNCH);
        MemberApi.statisticsReport(context, stats);
    }

    /**
     * 用户行为数据
     * 激活数据
     */
    public static void active(Context context) {
        TreeMap<String, Object> stats = new TreeMap<>();
        stats.put("name", "event");
        stats.put("biz", Biz.ACTIVE);
        MemberApi.statisticsReport(context, stats);
    }

    /**
     * 用户行为数据
     * 注册数据
     * @param p1 注册结果
     * @param p2 附加参数
     */
    public static void register(Context context, int p1, int p2) {
        TreeMap<String, Object> stats = new TreeMap<>();
        stats.put("name", "event");
        stats.put("biz", Biz.REGISTER);
        stats.put("p1", p1);
        stats.put("p2", p2);
        MemberApi.statisticsReport(context, stats);
    }

    /**
     * 用户行为数据
     * 连接数据
     * @param success 为 true 时上报 p1 为 1，否则为 0
     * @param p2 连接失败的错误码
     * @param p3 连接耗时
     * @param p4 获取连接信息耗时
     */
    public static void connect(Context context, boolean success, int p2, long p3, long p4) {
        TreeMap<String, Object> stats = new TreeMap<>();
        stats.put("name", "event");
        stats.put("biz", Biz.CONNECT);
        stats.put("p1", success ? 1 : 0);
        stats.put("p2", p2);
        stats.put("p3", p3);
        stats.put("p4", p4);
        MemberApi.statisticsReport(context, stats);
    }

    /**
     * 用户行为数据
     * 支付数据
     */
    public static void pay(Context context, PayStatData data) {
        // Sends p1 to p5 from the data, with the payment method sent as its PayWay number, so
        // "alipay" becomes 1. payDuration is not sent.
        TreeMap<String, Object> stats = new TreeMap<>();
        stats.put("name", "event");
        stats.put("biz", Biz.PAY);
        stats.put("p1", data.getVipDuration());
        stats.put("p2", data.getProductPrice());
        stats.put("p3", data.getPayAmount());
        stats.put("p4", data.getDiscount());
        stats.put("p5", data.getIntPayWay());
        MemberApi.statisticsReport(context, stats);
    }

}
