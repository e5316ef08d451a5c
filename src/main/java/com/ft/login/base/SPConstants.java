/*
 * Defines the string keys under which stored settings are read and written, so every reader and
 * writer of a value uses the same key.
 */
package com.ft.login.base;

public class SPConstants {

    public final static String RECORD_VERSION = "record_version";
    public final static String FIRST_TIME_TO_USE = "first_time_to_use";
    public final static String UUID = "uuid";
    public final static String MAIN_AD_IMAGE_URLS = "main_ad_image_urls";
    public final static String MAIN_AD_IMAGE_JUMP_PAGES = "main_ad_image_jump_pages";

    public final static String CURRENT_ACCOUNT = "current_account";

}
