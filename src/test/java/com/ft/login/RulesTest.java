/*
 * Checks three rules the app's requests and screens rely on, each against a value the test works
 * out by itself. The sign must equal a plain MD5 over the sorted parameters plus the build's key.
 * Node addresses must decrypt with the build's AES key and IV. Fen amounts must format as yuan.
 * The private md5 helper is the independent reference that both sign checks compare against.
 */
package com.ft.login;

import static org.junit.Assert.assertEquals;

import com.github.shadowsocks.utils.Encryptor;
import com.github.shadowsocks.utils.MD5Utils;
import com.github.shadowsocks.utils.StringUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The rules the requests and screens rest on: request sign, AES decrypt of node addresses, fen to yuan. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /** Before the Application exists, as the app reads the server setting once per process. */
    @BeforeClass
    public static void server() {
        AppHost.backend();
    }

    /**
     * The keys come out in alphabetical order: app_name, timestamp, user_id. The "sign" entry and
     * the null-valued "inviter" are dropped before joining, so an old sign never feeds into the
     * new one.
     */
    @Test
    public void signIsMd5OfTheSortedParametersWithoutSignAndNullsPlusTheKey() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("timestamp", "1700000000");
        params.put("app_name", "bluerabbit");
        params.put("sign", "old");
        params.put("inviter", null);
        params.put("user_id", 20001L);
        String src = StringUtils.getParamSrc(params);
        assertEquals("app_name=bluerabbit&timestamp=1700000000&user_id=20001", src);
        // The sign is lower-case hex MD5 of the joined text with BuildConfig.MD5_KEY appended
        // directly, with no separator.
        assertEquals(md5(src + BuildConfig.MD5_KEY), MD5Utils.sign(src));

        // The query of the stat call: values URL-encoded, the sign over the plain text.
        TreeMap<String, Object> stat = new TreeMap<>();
        stat.put("name", "event");
        stat.put("p1", "a b&c");
        // Form encoding turns the space into "+" and "&" into "%26". The sign is still computed
        // over the raw "a b&c" and is appended as the last parameter.
        assertEquals("name=event&p1=a+b%26c&sign=" + md5("name=event&p1=a b&c" + BuildConfig.MD5_KEY),
                StringUtils.getAppParameters(stat));
    }

    @Test
    public void nodeAddressesAreDecryptedWithTheAppsKeyAndIv() throws Exception {
        // The key and IV strings are used as UTF-8 bytes, so their byte lengths must be a valid
        // AES key size and 16 respectively, or init throws.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(BuildConfig.AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(BuildConfig.AES_IV.getBytes(StandardCharsets.UTF_8)));
        String sent = Base64.getEncoder().encodeToString(cipher.doFinal("203.0.113.10".getBytes(StandardCharsets.UTF_8)));
        assertEquals("203.0.113.10", Encryptor.decrypt(BuildConfig.AES_KEY, BuildConfig.AES_IV, sent));
        // Text that is not cipher text of the key gives "", not a throw.
        assertEquals("", Encryptor.decrypt(BuildConfig.AES_KEY, BuildConfig.AES_IV, "203.0.113.10"));
    }

    @Test
    public void fenBecomesYuanWithoutTrailingZeros() {
        // The amount is divided by 100 and trailing zeros are dropped: 1990 → 19.90 → "19.9", and
        // 5 → "0.05". Empty and non-numeric text come back unchanged.
        assertEquals("25", StringUtils.fenToYuan("2500"));
        assertEquals("19.9", StringUtils.fenToYuan("1990"));
        assertEquals("0.05", StringUtils.fenToYuan("5"));
        assertEquals("1000", StringUtils.fenToYuan("100000"));
        assertEquals("0", StringUtils.fenToYuan("0"));
        assertEquals("-5", StringUtils.fenToYuan("-500"));   // a price difference below zero
        assertEquals("", StringUtils.fenToYuan(""));
        assertEquals("free", StringUtils.fenToYuan("free"));
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            // For a Byte argument, %02x formats the unsigned value, so a negative byte such as -1
            // gives "ff" and every digest byte yields exactly two digits.
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }
}
