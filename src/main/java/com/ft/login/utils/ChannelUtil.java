/*
 * Decides whether the user-group and the check-in/sign-in features are on by comparing the channel
 * value Constants.EXTEND_SOURCE with two fixed lists of channel numbers. Membership in the first
 * list turns user groups on, while membership in the second turns the check-in feature off. Both
 * checks go through inChannels, which reads the channel value afresh on each call.
 */
package com.ft.login.utils;

import com.github.shadowsocks.utils.Constants;

/**
 * 判断渠道包权限设置的工具类
 */

public class ChannelUtil {

    //用户组模块权限设置
    private static final int USER_GROUP_ENABLED_CHANNELS[] = new int[] {
            0,
            6,
            7,
            13,
            20,
            36,
            39,
            40,
            42,
            43,
            44,
            45,
            46,
            47,
            48,
            49,
            50,
            74,
            75,
            76,
            77,
            83,
            108,
            109,
            110,
            111
    };

    //打卡，签到模块权限设置
    private static final int WELFARE_DISABLED_CHANNELS[] = new int[]{
            7,
            83,
            108,
            109,
            110,
            111
    };


    /**
     * 用户组模块是否开启，存在列表内则开启
     *
     * @return true开启false关闭
     */
    public static boolean isUserGroupEnabled() {
        return inChannels(USER_GROUP_ENABLED_CHANNELS);
    }

    /**
     * 签到打卡模块是否开启，存在列表内则关闭
     *
     * @return true开启false关闭
     */
    public static boolean isWelfareEnabled() {
        // Channels 7, 83 and 108 to 111 switch it off, and any other value, including one in
        // neither list, leaves it on.
        return !inChannels(WELFARE_DISABLED_CHANNELS);
    }

    /**
     * Matches each number's decimal text exactly, so "07" or " 7" matches nothing, and a null
     * channel gives false because equals(null) is false.
     */
    private static boolean inChannels(int[] target) {
        String channelValue = Constants.EXTEND_SOURCE;
        for (int i : target) {
            if (Integer.toString(i).equals(channelValue)) {
                return true;
            }
        }
        return false;
    }
}
