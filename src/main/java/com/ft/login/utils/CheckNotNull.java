/*
 * Returns true only when the given reference is null.
 */
package com.ft.login.utils;

/**
 * 验证对象是否null{@link CheckNotNull}
 */
public class CheckNotNull {

    /**
     * 判断对象是否为null
     */
    public static boolean isNull(Object o){
        return o == null;
    }
}
