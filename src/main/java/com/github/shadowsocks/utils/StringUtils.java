package com.github.shadowsocks.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * 分转元：amount in fen to yuan with trailing zeros dropped, e.g. "2500" gives "25", "1990"
     * gives "19.9" and "1999" gives "19.99". Text that is not a number is returned as it is.
     */
    public static String fenToYuan(String fen) {
        if (isEmpty(fen)) {
            return "";
        }
        try {
            BigDecimal yuan = new BigDecimal(fen.trim()).movePointLeft(2).stripTrailingZeros();
            return yuan.toPlainString();
        } catch (NumberFormatException e) {
            return fen;
        }
    }

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static String getDateString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * The text that is signed: the entries sorted by key, without "sign" and without null values,
     * as key=value joined by "&", e.g. {b=2, a=1, sign=x} gives "a=1&b=2".
     */
    public static String getParamSrc(Map<String, ?> params) {
        return join(params, false);
    }

    /**
     * Query string of a GET: the same entries as getParamSrc with URL-encoded values, then
     * "&sign=" and MD5Utils.sign of the unencoded getParamSrc text.
     */
    public static String getAppParameters(Map<String, ?> params) {
        String query = join(params, true);
        return (query.isEmpty() ? "" : query + "&") + "sign=" + MD5Utils.sign(getParamSrc(params));
    }

    private static String join(Map<String, ?> params, boolean encode) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(params).entrySet()) {
            if ("sign".equals(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            String value = entry.getValue().toString();
            sb.append(entry.getKey()).append("=").append(encode ? urlEncode(value) : value);
        }
        return sb.toString();
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
