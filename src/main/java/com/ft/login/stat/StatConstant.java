/*
 * Groups the integer codes used in statistics events into nested classes. These cover Biz event
 * kinds, Page identifiers, From entry points, results, action types, invite-code types and payment
 * methods. All values are static final int literals, so they are compile-time constants and get
 * inlined where they are used.
 */
package com.ft.login.stat;

public class StatConstant {

    /**
     * Each value is sent under the biz key of a Stat event; the codes run from 1001 to 1008.
     */
    public static class Biz {
        public static final int CLICK = 1001;
        public static final int PV = 1002;
        public static final int LAUNCH = 1003;
        public static final int ACTIVE = 1004;
        public static final int REGISTER = 1005;
        public static final int CONNECT = 1006;
        public static final int PAY = 1007;
        public static final int PAY_SUCCESS = 1008;
    }

    /**
     * Page codes start at 100 and skip 101.
     */
    public static class Page {
        public static final int HOME = 100;
        public static final int SET_MEAL = 102;
        public static final int TTB = 103;
        public static final int PAY = 104;
        public static final int INVITE = 105;
    }

    /**
     * Some entry points share a value. VIP_SET and SIDE_BAR are both 1, and VIP_ENTRANCE and
     * UNFINISHED_ORDER are both 2, so a reported From value alone does not say which of each pair
     * was meant.
     */
    public static class From {
        public static final int VIP_SET = 1;
        public static final int SIDE_BAR = 1;
        public static final int VIP_ENTRANCE = 2;
        public static final int UNFINISHED_ORDER = 2;
        public static final int EXPIRE_TIP = 3;
        public static final int BANNER = 4;
        public static final int LIST_DIALOG = 5;
        public static final int CONNECT_DIALOG = 6;
        public static final int COUPON_DIALOG = 7;
        public static final int USER_CENTER_RECHARGE = 8;
        public static final int USER_CENTER_RENEW = 9;
        public static final int HOME_PAGE_ENTRANCE = 10;

        public static final int ORDER_LIST = 11;
        public static final int NOT_VIP_DIALOG = 12;
    }

    public static class Result{
        public static final int SUCCESS = 0;
        public static final int FAILED = 1;
        public static final int NETWORK_ERROR = 2;
    }

    public static class ActionType{
        public static final int AUTO = 0;
        public static final int MANUAL = 1;
    }

    public static class InviteCodeType{
        public static final int NONE = 0;
        public static final int AUTO = 1;
        public static final int MANUAL = 2;
        public static final int MANUAL_MODIFY = 3;
    }

    /**
     * PayStatData.getIntPayWay maps payment-method strings to these numbers. The numbers are not
     * contiguous: 5 and 7 are not assigned.
     */
    public static class PayWay{
        public final static int UNKNOWN = 0;
        public final static int ALIPAY = 1;
        public final static int WXPAY = 2;
        public final static int YLPAY = 3;
        public final static int JDPAY = 4;
        public final static int GOOGLEPAY = 6;
        public final static int QQPAY = 8;
    }
}
