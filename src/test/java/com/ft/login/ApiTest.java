/*
 * Drives the app's two request paths, ApiProxy with its RequestListener and HttpSend with
 * MoneyBoxCallback, against the local BackendServer that AppHost starts once for the class. Each
 * test first builds an AppHost, which resets the app's static state when the Application is new.
 * It then fires a call and polls with await until the recorder sees a success, a failure code or a
 * login demand. Some tests replace a private OkHttpClient field with a copy that has one extra
 * interceptor, then restore the original in a finally block. restart rewrites the saved
 * preferences and reinitialises ApiProxy, as a new process start would.
 */
package com.ft.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.ft.login.activity.usercenter.SwitchAccountActivity;
import com.ft.login.api.ApiProxy;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.BaseJsonResponse;
import com.ft.login.bean.SetMealResponse;
import com.ft.login.bean.UserInfoBean;
import com.ft.login.bean.VersionResponse;
import com.ft.login.http.HttpSend;
import com.ft.login.http.callback.MoneyBoxCallback;
import com.github.shadowsocks.utils.Constants;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import backend.BackendServer;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okio.Buffer;

/** The app's request/answer handling (ApiProxy and HttpSend) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * Shared by all tests in the class; the tests read its users and stat events to check what the
     * app's calls did on the server side.
     */
    private static BackendServer backend;

    /**
     * Runs before Robolectric creates the Application, so the server property that AppHost.backend
     * sets is in place when the app reads it.
     */
    @BeforeClass
    public static void server() {
        backend = AppHost.backend();
    }

    @Test
    public void signedRequestsAreAnsweredAndAWrongSignIsRefusedAndReported() throws Exception {
        // A new host per test grants the phone and storage permissions and binds a fresh VPN
        // service before any call is made.
        AppHost host = new AppHost();
        Answer<SetMealResponse> plans = new Answer<>();
        ApiProxy.INSTANCE.getSetMeal(host.app, plans);
        await(plans);
        // A correctly signed plans request gets three plans back from the backend.
        assertEquals(3, plans.success.getData().size());
        VersionAnswer version = new VersionAnswer();
        versionCheck(host.app, version);
        await(version);
        assertEquals("040202", version.success.getData().getTop_version());

        // Alters nothing but the sign value, so a refusal can only come from the backend's
        // signature check; both body shapes the two clients send are handled.
        Interceptor wrongSign = chain -> {
            RequestBody body = chain.request().body();
            RequestBody changed;
            if (body instanceof FormBody) {   // ApiProxy: a form with a sign field
                FormBody form = (FormBody) body;
                FormBody.Builder b = new FormBody.Builder();
                for (int i = 0; i < form.size(); i++) {
                    // Rebuilds the form in its original field order; only the field named sign is
                    // passed through otherFirst, every other value is copied as is.
                    b.add(form.name(i), form.name(i).equals("sign") ? otherFirst(form.value(i)) : form.value(i));
                }
                changed = b.build();
            } else {                          // HttpSend: "params&sign=..." text
                Buffer text = new Buffer();
                body.writeTo(text);
                // Assumes the text holds "&sign=" with the sign after it; e.g. "a=1&sign=0ab"
                // splits into "a=1" and "0ab" and is sent on as "a=1&sign=1ab".
                String[] signed = text.readUtf8().split("&sign=");
                changed = RequestBody.create(body.contentType(), signed[0] + "&sign=" + otherFirst(signed[1]));
            }
            // The new body goes into a POST built from the same request, so the URL and headers
            // stay as the app set them.
            return chain.proceed(chain.request().newBuilder().post(changed).build());
        };
        // ApiProxy holds its client in a static field, hence get(null) and set(null, ...);
        // HttpSend holds one on its singleton instance.
        Field apiClient = ApiProxy.class.getDeclaredField("client");
        apiClient.setAccessible(true);
        OkHttpClient apiOriginal = (OkHttpClient) apiClient.get(null);
        Field sendClient = HttpSend.class.getDeclaredField("mOkHttpClient");
        sendClient.setAccessible(true);
        OkHttpClient sendOriginal = HttpSend.getInstance().getOkHttpClient();
        try {
            // newBuilder keeps the original's settings and adds the interceptor; the altered
            // clients are in place only for the duration of this try.
            apiClient.set(null, apiOriginal.newBuilder().addInterceptor(wrongSign).build());
            sendClient.set(HttpSend.getInstance(), sendOriginal.newBuilder().addInterceptor(wrongSign).build());
            Answer<SetMealResponse> refused = new Answer<>();
            ApiProxy.INSTANCE.getSetMeal(host.app, refused);
            await(refused);
            assertNull(refused.success);
            // Both paths must report the refusal through their failure callbacks with code 200001
            // and the backend's message, leaving success null.
            assertEquals(200001, (int) refused.code);
            assertEquals("Signature check failed", refused.message);
            VersionAnswer refusedVersion = new VersionAnswer();
            versionCheck(host.app, refusedVersion);
            await(refusedVersion);
            assertNull(refusedVersion.success);
            assertEquals(200001, (int) refusedVersion.code);
            assertEquals("Signature check failed", refusedVersion.message);
        } finally {
            // Restoring in finally keeps later tests on the unaltered clients even when an
            // assertion above has failed.
            apiClient.set(null, apiOriginal);
            sendClient.set(HttpSend.getInstance(), sendOriginal);
        }
    }

    @Test
    public void anExpiredTokenIsRenewedByAutoLoginAndTheCallSucceeds() throws Exception {
        AppHost host = new AppHost();
        // A guest of this device, as a first start leaves it.
        restart(host.app, 1, "", false, "");
        // With an empty saved token, the first getUserInfo yields a user whose id must match the
        // one ApiProxy now holds.
        Answer<BaseDataResponse<UserInfoBean>> first = new Answer<>();
        ApiProxy.INSTANCE.getUserInfo(host.app, first);
        await(first);
        long guest = first.success.getData().getId();
        assertEquals(guest, ApiProxy.INSTANCE.getUserId());

        // Next start: the saved token has expired on the backend.
        int users = backend.users().size();
        // Same user id, no email and no password, but a token the backend no longer accepts;
        // getUserInfo must still succeed after a fresh login.
        restart(host.app, guest, "", false, "expired-token");
        Answer<BaseDataResponse<UserInfoBean>> info = new Answer<>();
        ApiProxy.INSTANCE.getUserInfo(host.app, info);
        await(info);
        assertNotNull(info.success);
        assertEquals(guest, (long) info.success.getData().getId());
        // An unchanged user count shows the renewal logged the existing guest in again instead of
        // creating another one.
        assertEquals(users, backend.users().size());   // the same guest logged in again
        String renewed = ApiProxy.INSTANCE.getToken();
        assertFalse(renewed.isEmpty() || renewed.equals("expired-token"));
        // The renewed token must be held in memory and also written back to the access_token
        // preference that restart seeded.
        assertEquals(renewed, PreferenceManager.getDefaultSharedPreferences(host.app).getString("access_token", ""));
    }

    @Test
    public void aFailureCodeReachesOnFailedWithItsMessage() throws Exception {
        AppHost host = new AppHost();
        Answer<BaseDataResponse<UserInfoBean>> login = new Answer<>();
        ApiProxy.INSTANCE.login(host.app, "demo@example.com", "not-the-password", login);
        await(login);
        assertNull(login.success);
        // A wrong password is an ordinary failure: onLoginRequired must not fire, and code and
        // message reach onFailed.
        assertFalse(login.loginRequired);
        assertEquals(200006, (int) login.code);
        assertEquals("Incorrect account or password", login.message);
    }

    @Test
    public void anExpiredLoginOfAPasswordAccountLeadsToTheLoginScreen() throws Exception {
        AppHost host = new AppHost();
        int users = backend.users().size();
        // An email plus password_set true with an expired token: the app is expected to show
        // SwitchAccountActivity instead of logging in automatically.
        restart(host.app, 10001, "demo@example.com", true, "expired-token");
        host.launch();
        host.await(SwitchAccountActivity.class, 15000);
        // The stale token is cleared rather than renewed, and the user count shows no guest was
        // created in its place.
        assertEquals("", ApiProxy.INSTANCE.getToken());
        assertEquals(users, backend.users().size());   // no guest was made in its place
    }

    @Test
    public void anAnswerWithNonAsciiTextAndALineBreakIsRead() throws Exception {
        AppHost host = new AppHost();
        // The message in plain UTF-8 and a closing line break, as many servers send their JSON.
        Interceptor utf8 = chain -> {
            // Proceeds first so the backend's real answer is rewritten, not replaced.
            okhttp3.Response r = chain.proceed(chain.request());
            // string() consumes the body, so a new ResponseBody with the same content type carries
            // the altered text; the non-ASCII message and trailing newline must still parse.
            String body = r.body().string().replace("Incorrect account or password", "Contraseña incorrecta") + "\n";
            return r.newBuilder().body(okhttp3.ResponseBody.create(r.body().contentType(), body)).build();
        };
        Field apiClient = ApiProxy.class.getDeclaredField("client");
        apiClient.setAccessible(true);
        OkHttpClient original = (OkHttpClient) apiClient.get(null);
        try {
            // The interceptor is added to ApiProxy's client only; HttpSend is untouched in this
            // test.
            apiClient.set(null, original.newBuilder().addInterceptor(utf8).build());
            Answer<BaseDataResponse<UserInfoBean>> login = new Answer<>();
            ApiProxy.INSTANCE.login(host.app, "demo@example.com", "not-the-password", login);
            await(login);
            assertEquals(200006, (int) login.code);
            assertEquals("Contraseña incorrecta", login.message);
        } finally {
            apiClient.set(null, original);
        }
    }

    @Test
    public void aStringCallWithItsPathInTheUrlAndNoActionIsAnswered() throws Exception {
        AppHost host = new AppHost();
        VersionAnswer version = new VersionAnswer();
        // The whole path sits in the URL and no action is set; the backend must still answer with
        // the version data.
        HttpSend.postStringForMoneyBox(host.app).url(Constants.URL_CGI2 + "/get_version")
                .buildRequestCall().execute(version);
        await(version);
        assertEquals("040202", version.success.getData().getTop_version());
    }

    @Test
    public void aStringCallWithADataParamAndNoInfoParamIsAnswered() throws Exception {
        AppHost host = new AppHost();
        VersionAnswer version = new VersionAnswer();
        // Sends one data-map parameter and no info parameter; the answer must be the same version
        // data.
        HttpSend.postStringForMoneyBox(host.app).url(Constants.URL_CGI2).action("/get_version")
                .addDataMapParam("cur_version", "040202").buildRequestCall().execute(version);
        await(version);
        assertEquals("040202", version.success.getData().getTop_version());
    }

    @Test
    public void aBusinessGetWithoutParamsSendsTheCommonParams() throws Exception {
        AppHost host = new AppHost();
        // The count taken before the call lets the check below look only at events this call
        // produced.
        int stats = backend.statEvents().size();
        VersionAnswer answer = new VersionAnswer();
        // VersionAnswer only serves to end the wait: done() turns true on any callback, onError
        // included.
        HttpSend.businessGet(host.app).url(Constants.URL_SERVER_PROXY + "/stat").buildRequestCall().execute(answer);
        await(answer);
        // Reads the backend's list under its lock, as the other tests do when touching its
        // collections.
        synchronized (backend) {
            // Passes if any new event carries platform "1", app_name "bluerabbit" and a lang key,
            // whatever the lang value.
            assertTrue(backend.statEvents().subList(stats, backend.statEvents().size()).stream()
                    .anyMatch(q -> "1".equals(q.get("platform")) && "bluerabbit".equals(q.get("app_name")) && q.containsKey("lang")));
        }
    }

    // ---- helpers ----

    /** The sign with its first digit changed. */
    private static String otherFirst(String sign) {
        // Changes only the first character: '0' becomes '1', anything else becomes '0'; e.g. "a3f"
        // gives "03f" and "07" gives "17". An empty sign throws.
        return (sign.charAt(0) == '0' ? "1" : "0") + sign.substring(1);
    }

    /** What the app saved, read again as at the start of its process. */
    private static void restart(Application app, long userId, String email, boolean passwordSet, String token) {
        // clear() drops every other saved value; commit() writes synchronously, so init below
        // reads exactly these four.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear()
                .putLong("user_id", userId).putString("email", email)
                .putBoolean("password_set", passwordSet).putString("access_token", token).commit();
        // init reads the saved user and token again, as the app does at the start of its process.
        ApiProxy.INSTANCE.init(app);
    }

    /**
     * The version check as the app sends it: base URL plus a /get_version action.
     */
    private static void versionCheck(Application app, VersionAnswer answer) {
        HttpSend.postStringForMoneyBox(app).url(Constants.URL_CGI2).action("/get_version")
                .buildRequestCall().execute(answer);
    }

    /**
     * Up to 200 rounds: each advances the paused main looper by 50 ms so posted callbacks run,
     * then sleeps 25 ms of real time for OkHttp's threads; fails with "no answer" after that.
     */
    private static void await(Done answer) throws Exception {
        for (int i = 0; i < 200 && !answer.done(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("no answer", answer.done());
    }

    /**
     * Lets await poll either kind of recorder.
     */
    private interface Done {
        boolean done();
    }

    /**
     * Records whichever ApiProxy callback fires; done() turns true on the first one.
     */
    private static final class Answer<T extends BaseJsonResponse> implements ApiProxy.RequestListener<T>, Done {
        T success;
        /**
         * Boxed so that null means no failure yet; a failure code of 0 still counts as done.
         */
        Integer code;
        String message;
        boolean loginRequired;

        @Override public void onSuccess(T resp) { success = resp; }
        @Override public void onFailed(int code, String message) { this.code = code; this.message = message; }
        @Override public void onLoginRequired() { loginRequired = true; }
        @Override public boolean done() { return success != null || code != null || loginRequired; }
    }

    /**
     * The same recorder for HttpSend callbacks; a transport error ends the wait too, leaving
     * success and code null.
     */
    private static class VersionAnswer extends MoneyBoxCallback<VersionResponse> implements Done {
        VersionResponse success;
        Integer code;
        String message;
        Exception error;

        @Override public void onServerHandleSuccess(VersionResponse response, Headers headers) { success = response; }
        @Override public void onServerHandleFail(int code, String message, VersionResponse response) { this.code = code; this.message = message; }
        @Override public void onError(Exception e) { error = e; }
        @Override public boolean done() { return success != null || code != null || error != null; }
    }
}
