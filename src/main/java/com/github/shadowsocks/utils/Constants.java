package com.github.shadowsocks.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ft.login.BuildConfig;
import com.ft.login.bean.SfUserInfoData;

/**
 * App-wide values. The server addresses follow the system property "app.server" when it is set,
 * otherwise the addresses in BuildConfig.
 */
public class Constants {

    private static final String SERVER = System.getProperty("app.server");
    private static final boolean HAS_SERVER = SERVER != null && !SERVER.isEmpty();
    private static final String URL_BASE = HAS_SERVER ? SERVER : BuildConfig.URL_SERVER;

    public static final String APP_NAME = BuildConfig.APP_NAME;

    /**
     * channel_type is the build flavor; extend_source is the promotion source, "0" (none) for a
     * build that no promotion hands out. ChannelUtil and the screens compare against it.
     */
    public static final String CHANNEL_TYPE = BuildConfig.FLAVOR;
    public static final String EXTEND_SOURCE = "0";

    /**
     * Device id sent with the older requests; PrepareActivity loads or makes it on start.
     */
    public static String UUID = "";

    public static final String URL_CGI1 = URL_BASE + "/cgi1";
    public static final String URL_CGI2 = URL_BASE + "/cgi2";
    public static final String URL_SERVER_PROXY = HAS_SERVER ? SERVER : BuildConfig.URL_SERVER_PROXY;

    public static final String AD_ID_OPEN = BuildConfig.AD_ID_OPEN;

    /**
     * Screen width in pixels, set by ShadowsocksApplication.onCreate.
     */
    public static int SCREEN_WIDTH;

    /**
     * Line name and remark overrides for the node list; null when none are known.
     */
    public static SfUserInfoData SF_USER_INFO_DATA;

    public static final ObjectMapper objectMapper = new ObjectMapper();

    public static final String aeskey = BuildConfig.AES_KEY;
    public static final String aesiv = BuildConfig.AES_IV;
    /**
     * Salt of the check suffix UdidHelper puts after the device id it saves.
     */
    public static final String uuidkey = "UUID_KEY_PLACEHOLDER";
}
