/*
 * Drives the app from its home screen against an in-process BackendServer and checks three areas:
 * the web pages each entry opens, the hot-websites and speed-test websites dialogs, and the
 * feedback screen with images picked from a fake media store. The server is assigned once for the
 * class in server(), while a new AppHost is built before each test. Backend lists such as
 * feedbacks and uploads therefore keep growing from test to test, so the tests read their sizes
 * before acting. Helpers at the end feed WebView callbacks, publish media store rows through a
 * content provider and carry the image picker's result back by hand, so no real page or gallery is
 * involved.
 */
package com.ft.login;

import static com.ft.login.AccountTest.home;
import static com.ft.login.AccountTest.open;
import static com.ft.login.AccountTest.resume;
import static com.ft.login.AccountTest.retireDeviceGuest;
import static com.ft.login.AccountTest.row;
import static com.ft.login.AccountTest.s;
import static com.ft.login.AccountTest.tap;
import static com.ft.login.AccountTest.tapForToast;
import static com.ft.login.AccountTest.text;
import static com.ft.login.AccountTest.type;
import static com.ft.login.AccountTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ft.login.activity.FeedbackActivity;
import com.ft.login.activity.H5Activity;
import com.ft.login.activity.Shadowsocks;
import com.ft.login.activity.usercenter.AboutActivity;
import com.ft.login.activity.usercenter.UserCenterActivity;
import com.ft.login.api.ApiProxy;
import com.ft.login.dialog.coupon.OpenWebsiteDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import com.xzh.imagepicker.ImagePickerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.BackendServer;

/** Web pages and feedback with images, each from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebFeedbackTest {
    /**
     * Shared by every test of the class, so anything it records stays there for later tests; the
     * feedback test counts from the size it finds before submitting.
     */
    private static BackendServer backend;
    /**
     * Rebuilt in start() before each test; activities are opened, resumed and awaited through it.
     */
    private AppHost host;

    @BeforeClass
    public static void server() {
        backend = AppHost.backend();
    }

    /** Each test starts as a new process (AppHost resets the app's static state). */
    @Before
    public void start() {
        host = new AppHost();
    }

    /** Job 13: H5Activity opens the page each entry offers: banner, invite friends, About, FAQ, customer service. */
    @Test
    public void webPagesOpenTheirUrls() throws Exception {
        Shadowsocks home = home(host);
        // Every expected URL is built from this address, which carries the port the server bound,
        // so the checks hold on any port.
        String base = backend.url();

        // The banner id may name a container; clickable() walks down to the first shown view with
        // a click listener so the tap reaches the view that handles it.
        View banner = clickable(home.findViewById(R.id.banner));
        H5Activity page = open(host, banner, H5Activity.class);
        // loaded() reads the URL last passed to the page's WebView, so this checks the address the
        // app chose, not any rendered content.
        assertEquals(base + "/pages/faq", loaded(page));
        assertEquals("FAQ", text(page.getWindow().getDecorView(), R.id.title_text));
        WebView web = page.findViewById(R.id.webView);
        // The WebView stays hidden until its chrome client reports full progress, which the test
        // sends itself two lines down.
        assertEquals(View.GONE, web.getVisibility());
        // a picture of the page on a host that does not resolve leaves the page to show
        subResourceFails(web, "https://img.invalid/logo.png", WebViewClient.ERROR_HOST_LOOKUP);
        // Progress 100 is what shows the WebView; the failed image reported just before must not
        // have kept the page hidden.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, web.getVisibility());
        page.finish();

        page = open(host, home.findViewById(R.id.share_layout), H5Activity.class);
        // The server builds share_url as its address plus /pages/share?code= and the user's invite
        // code; the app's value must match that exactly, and the next line pins the prefix.
        assertEquals(ApiProxy.INSTANCE.getShareUrl(), loaded(page));
        assertTrue(loaded(page).startsWith(base + "/pages/share?code="));
        assertEquals(s(R.string.invite_friends), text(page.getWindow().getDecorView(), R.id.title_text));
        page.finish();

        UserCenterActivity center = open(host, home.findViewById(R.id.btn_user_center), UserCenterActivity.class);
        page = open(host, row(host, center, s(R.string.common_problem)), H5Activity.class);
        assertEquals(base + "/pages/faq", loaded(page));
        page.finish();
        // The user center is resumed before its next row is tapped, as it would be when the page
        // on top closes.
        resume(host, center);
        page = open(host, row(host, center, s(R.string.connect_manager)), H5Activity.class);
        // On the server a new guest's digital id is 60000000 plus the user id, so for a guest with
        // id 20001 this URL ends in digital_id=60020001.
        assertEquals(base + "/pages/support?digital_id=" + ApiProxy.INSTANCE.getDigitalId(), loaded(page));
        page.finish();
        resume(host, center);

        AboutActivity about = open(host, row(host, center, s(R.string.about)), AboutActivity.class);
        page = open(host, row(host, about, s(R.string.service_proxy)), H5Activity.class);
        // The service agreement row loads the bare server address with no /pages path.
        assertEquals(base, loaded(page));
        assertEquals(s(R.string.service_proxy), text(page.getWindow().getDecorView(), R.id.title_text));
        page.finish();
        resume(host, about);
        page = open(host, row(host, about, s(R.string.privacy_proxy)), H5Activity.class);
        assertEquals(base + "/pages/private-proxy", loaded(page));
    }

    /**
     * Job 13: the hot-websites dialog shows its page once the page has loaded; after the first
     * VPN permission, a non-VIP connect offers the speed-test websites and one opens in its app.
     */
    @Test
    public void hotWebsitesAndSpeedTestWebsiteDialogs() throws Exception {
        retireDeviceGuest();
        Shadowsocks home = home(host);
        View hot = home.findViewById(R.id.hot_website_layout);
        // The dialog is read by reflection from the private field h5HotWebsiteDialog; renaming
        // that field makes this line throw NoSuchFieldException.
        Dialog hotDialog = (Dialog) field(home, "h5HotWebsiteDialog");
        WebView web = hotDialog.findViewById(R.id.hot_web_view);
        // The dialog begins loading its page as soon as home is built, before any tap.
        assertEquals(backend.url() + "/pages/hot", shadowOf(web).getLastLoadedUrl());
        // Until the page has finished, a tap only shows the network toast and the dialog stays
        // closed.
        tapForToast(host, hot, s(R.string.network_not_available));
        assertFalse(hotDialog.isShowing());
        // the WebView engine reports the page loaded, though one of its images did not
        shadowOf(web).getWebViewClient().onReceivedError(web, subResource(backend.url() + "/icons/missing.png"), null);
        // onPageFinished with the last loaded URL is what marks the page ready; the error just
        // before it is for a part of the page (isForMainFrame false) and does not block the
        // dialog.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        tap(hot);
        assertTrue(hotDialog.isShowing());
        hotDialog.dismiss();

        // With a non-null prepare result, VpnService.prepare returns this intent, so the app has
        // to ask the system for VPN permission; setting null afterwards means the permission is
        // held when the app checks again.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        tap(home.findViewById(R.id.custom_float_button));
        host.run(300);
        Dialog trial = ShadowDialog.getLatestDialog();
        // The newest dialog is expected to be the trial prompt, whose first button reads continue
        // connecting.
        assertEquals(s(R.string.continue_connecting), ((TextView) trial.findViewById(R.id.button_1)).getText().toString());
        tap(trial.findViewById(R.id.button_1));
        // Tapping continue starts the system consent screen for a result; the test takes that
        // request and answers it with RESULT_OK itself.
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull("the system asks for the VPN permission", consent);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // The connection is awaited through the state label's text, polled by until().
        until(host, "connected", () -> s(R.string.vpn_connected).equals(text(home.getWindow().getDecorView(), R.id.tv_connect_state)));

        // After a non-VIP connect the speed-test websites dialog is expected to be the newest one.
        Dialog sites = ShadowDialog.getLatestDialog();
        assertTrue(sites instanceof OpenWebsiteDialog);
        assertTrue(sites.isShowing());
        ViewGroup icons = sites.findViewById(R.id.layout_content);
        // Three site icons; index 1 is expected to open the YouTube app, so reordering the sites
        // changes what this tap opens.
        assertEquals(3, icons.getChildCount());
        tap(icons.getChildAt(1));
        assertFalse(sites.isShowing());
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com", view.getDataString());
        assertEquals("com.google.android.youtube", view.getPackage());
        // A second tap on the same button disconnects; the wait only checks that the label no
        // longer reads connected.
        tap(home.findViewById(R.id.custom_float_button));
        until(host, "disconnected", () -> !s(R.string.vpn_connected).equals(text(home.getWindow().getDecorView(), R.id.tv_connect_state)));
    }

    /**
     * Job 14: a feedback with two images picked from the media store: the images go up through
     * the multi-file upload and the feedback reaches the stand-in with their URLs.
     */
    @Test
    public void feedbackWithTwoImagesReachesTheStandIn() throws Exception {
        // Writes photo0 to photo2 with date_added rising by one per file, so photo2 is the newest
        // and photo1 comes next.
        File[] images = mediaStoreImages(3);
        FeedbackActivity feedback = openFeedback();
        View submit = feedback.findViewById(R.id.title_submit_bu);
        tap(feedback.findViewById(R.id.radio_speed));
        type(feedback, R.id.contact_et, "me@example.com");
        assertFalse("no text, no submit", submit.isEnabled());
        type(feedback, R.id.advise_et, "Slow at night");
        assertTrue(submit.isEnabled());

        // Picks grid places 0 and 1; pick() runs the whole round trip through the picker.
        pick(feedback, 0, 1);
        AdapterView<?> thumbnails = feedback.findViewById(R.id.upload_img_lv);
        assertEquals(View.VISIBLE, thumbnails.getVisibility());
        assertEquals(2, thumbnails.getAdapter().getCount());

        // Because the server is shared, the new feedback is found at the list size taken here, not
        // at index 0.
        int before = backend.feedbacks().size();
        tap(submit);
        // The images go up before the feedback call, so the test polls until the server has
        // recorded the feedback instead of checking right after the tap.
        until(host, "feedback sent", () -> backend.feedbacks().size() > before);
        host.run(500);
        Map<String, String> sent = backend.feedbacks().get(before);
        assertEquals("Slow at night", sent.get("advise"));
        assertEquals("me@example.com", sent.get("contact"));
        // The speed radio button chosen above is sent as type 4.
        assertEquals("4", sent.get("type"));
        // The server joins the stored file URLs with commas in the upload answer's file_name, and
        // the app sends that string on as image.
        String[] urls = sent.get("image").split(",");
        assertEquals(2, urls.length);
        // The image field must equal the latest upload record's files field exactly, order
        // included.
        assertEquals(sent.get("image"), backend.uploads().get(backend.uploads().size() - 1).get("files"));
        // newest first in the picker: the two picked are the last two written
        Set<String> stored = new HashSet<>();
        for (String url : urls) {
            assertTrue(url, url.startsWith(backend.url() + "/files/"));
            // Each URL is turned back into its stored name (a number, an underscore and the
            // sanitized file name) and its bytes are decoded, so contents are compared, not names.
            stored.add(new String(backend.files().get(url.substring((backend.url() + "/files/").length())), StandardCharsets.UTF_8));
        }
        // Compared as sets, because the order in which the two images were uploaded is not
        // checked.
        assertEquals(new HashSet<>(Arrays.asList(content(images[1]), content(images[2]))), stored);

        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.submitted), text(done.getWindow().getDecorView(), R.id.prompt_content));
        tap(done.findViewById(R.id.button_1));
        assertTrue(feedback.isFinishing());
    }

    /** Job 14: five images are the most; a sixth pick is refused, a removed one frees a place. */
    @Test
    public void feedbackTakesAtMostFiveImages() throws Exception {
        // Six images, so a sixth remains to pick once five are chosen.
        mediaStoreImages(6);
        FeedbackActivity feedback = openFeedback();
        pick(feedback, 0, 1, 2, 3, 4);
        AdapterView<?> thumbnails = feedback.findViewById(R.id.upload_img_lv);
        assertEquals(5, thumbnails.getAdapter().getCount());
        // With five thumbnails the select button shows the limit toast instead of opening the
        // picker.
        tapForToast(host, feedback.findViewById(R.id.select_img_btn), s(R.string.upload_limit));
        assertSame("no picker opens", feedback, host.top());

        // Deleting the first thumbnail frees one place, so the next select opens the picker again.
        tap(thumbnails.getChildAt(0).findViewById(R.id.del_iv));
        host.run(100);
        assertEquals(4, thumbnails.getAdapter().getCount());
        tap(feedback.findViewById(R.id.select_img_btn));
        assertTrue(host.await(ImagePickerActivity.class, 2000) != null);
    }

    /** Job 14: with read access not yet granted, tapping select asks for it and the picker opens once granted. */
    @Test
    public void imagePickerOpensOnceReadAccessIsGranted() throws Exception {
        mediaStoreImages(1);
        FeedbackActivity feedback = openFeedback();
        // With READ_EXTERNAL_STORAGE denied for the application, the app's permission check fails,
        // so the select tap has to request it.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(feedback.findViewById(R.id.select_img_btn));
        ShadowActivity.PermissionsRequest asked = shadowOf(feedback).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is made first and the result then delivered straight to the activity, with the
        // request code and permission list it asked for.
        feedback.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(host.await(ImagePickerActivity.class, 2000));
    }

    // ---- helpers ----

    /** The WebView engine reports that a part of the page (not the page itself) failed to load. */
    private static void subResourceFails(WebView web, String url, int code) {
        WebResourceRequest request = subResource(url);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        shadowOf(web).getWebViewClient().onReceivedError(web, request, error);
    }

    private FeedbackActivity openFeedback() throws Exception {
        // Reaches feedback the way a user does: home, then user center, then the feedback row.
        UserCenterActivity center = open(host, home(host).findViewById(R.id.btn_user_center), UserCenterActivity.class);
        return open(host, row(host, center, s(R.string.user_feedback)), FeedbackActivity.class);
    }

    /** Picks the images at the given grid places in the picker and hands its result back, as Android does. */
    private void pick(FeedbackActivity feedback, int... places) throws Exception {
        tap(feedback.findViewById(R.id.select_img_btn));
        ImagePickerActivity picker = host.await(ImagePickerActivity.class, 2000);
        View root = picker.getWindow().getDecorView();
        GridView grid = find(root, GridView.class);
        // The grid fills its cells after the media query, so the loop waits until it has more
        // children than the highest place asked for; places 0 and 1 need at least two. Calling
        // pick with no places fails here, because max() of an empty stream has no value.
        until(host, "the picker lists the images", () -> grid.getChildCount() > Arrays.stream(places).max().getAsInt());
        for (int p : places) {
            // GridView keeps views only for visible items, so the child index is the place minus
            // the first visible position; a place scrolled out of view gives null and fails the
            // next line.
            View cell = grid.getChildAt(p - grid.getFirstVisiblePosition());
            assertNotNull("grid cell " + p, cell);
            // The place serves as both position and id, so the picker's item click listener runs
            // as it would on a user tap.
            grid.performItemClick(cell, p, p);
        }
        // The first Button found in the picker's view tree is taken as the confirm button; a
        // layout that adds an earlier Button would change what this taps.
        tap(find(root, Button.class));
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are delivered to the feedback screen through its
        // shadow, matched to the request by the picker's own intent.
        shadowOf(feedback).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        resume(host, feedback);
    }

    /** As the device would have them: image files listed by the media store, newest last. */
    private File[] mediaStoreImages(int count) throws Exception {
        // Files go in the app's external Pictures folder, so the paths the provider lists point at
        // real, readable files; mkdirs creates the folder if it is missing.
        File dir = host.app.getExternalFilesDir("Pictures");
        dir.mkdirs();
        File[] files = new File[count];
        // rows is static and read by the provider, so it is cleared first; otherwise rows from an
        // earlier test in the same run would be listed too.
        MediaStoreImages.rows.clear();
        for (int i = 0; i < count; i++) {
            files[i] = new File(dir, "photo" + i + ".png");
            Files.write(files[i].toPath(), ("image " + i + " of the feedback test").getBytes(StandardCharsets.UTF_8));
            // Each row is the absolute path and a date_added one higher than the previous: photo0
            // gets 1700000000, photo1 gets 1700000001.
            MediaStoreImages.rows.add(new Object[]{files[i].getAbsolutePath(), 1_700_000_000L + i});
        }
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        return files;
    }

    private static String content(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The media store's image table: path and time added. */
    public static class MediaStoreImages extends ContentProvider {
        /**
         * Static, so the rows written by mediaStoreImages() reach the provider instance the
         * framework creates; each entry is {absolute path, date added}.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the requested columns; projection must not be null, as both
            // the cursor and the row loop read its length.
            MatrixCursor c = new MatrixCursor(projection);
            // Only the external images table has rows; any other URI gets an empty cursor with the
            // requested columns.
            if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) return c;
            // Selection, arguments and sort order are ignored: rows come back in the order they
            // were written.
            for (Object[] r : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // DATA gets the path and DATE_ADDED gets the time; any other requested column
                    // is null in every row.
                    row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? r[0]
                            : projection[i].equals(MediaStore.MediaColumns.DATE_ADDED) ? r[1] : null;
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Only query() has behaviour; type lookups, inserts, deletes and updates change
            // nothing and return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, parent before children, so the first match in layout order wins; returns
        // null when no view of the type exists.
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones; setAccessible lets a private one be read.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A request the page makes for one of its parts, not for the page itself. */
    private static WebResourceRequest subResource(String url) {
        // isForMainFrame false is what marks the request as a part of the page rather than the
        // page itself.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    private static String loaded(H5Activity page) {
        // The shadow reports what was last passed to loadUrl; no page is fetched, so this is the
        // app's request, not a loaded result.
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** The first view under root that takes clicks. */
    private static View clickable(View root) {
        // Both a click listener and being shown are required, so a hidden view with a listener is
        // skipped; the search goes depth-first and returns null when nothing matches.
        if (root.hasOnClickListeners() && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = clickable(g.getChildAt(i));
                if (v != null) return v;
            }
        }
        return null;
    }
}
