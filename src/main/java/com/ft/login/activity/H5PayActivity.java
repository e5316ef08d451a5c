/*
 * Hosts a payment web page in a WebView and returns the user to the Shadowsocks activity once
 * payment is reported. onCreate reads the "title", "url" and "listid" extras, sets up the WebView
 * through init() and then initWeb(), and loads the url. Page script can report success through the
 * JavaScript object registered as "paySuccess". A back press with a listid instead asks
 * ApiProxy.getOrder for the order state, then either returns to the main screen with a
 * PayReturnEvent or just finishes. URLs using the recognised payment-app schemes are handed to
 * external apps rather than loaded in the WebView.
 */
package com.ft.login.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.ft.login.R;
import com.ft.login.api.ApiProxy;
import com.ft.login.base.BaseActivity;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.PayOrderData;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.ToastUtils;
import com.dorvanix.event.PayReturnEvent;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

public class H5PayActivity extends BaseActivity {
    private static final String TAG = H5PayActivity.class.getSimpleName();
    private WebView mWebView;
    private View progressingView;
    /**
     * Start URL from the "url" extra. It stays empty when the extra is missing or empty, and
     * onPageFinished compares each finished page's path against it.
     */
    private String currentUrl = "";
    /**
     * Title from the intent. When it is empty, onReceivedTitle lets the page's own title fill the
     * header instead.
     */
    private String intent_title = "";
    /**
     * Order id from the "listid" extra. A non-empty value makes onBackPressed query the order
     * state before leaving.
     */
    private String listId = "";
    /**
     * Value returned by getPageId. It starts at 103 and onPageFinished sets it to 104 once a
     * finished page's path matches currentUrl's.
     */
    private int pageId = 103;

    @Override
    protected int getPageId() {
        return pageId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressingView =  findViewById(R.id.load_layout);
        String url;
        intent_title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        listId = getIntent().getStringExtra("listid");
        // Only a non-empty extra sets the header here, which leaves onReceivedTitle free to set it
        // later.
        if(!TextUtils.isEmpty(intent_title)){
            setTitleText(intent_title);
        }
        if(!TextUtils.isEmpty(url)){
            currentUrl = url;
        }
        // The title back arrow goes through mOnClick, which finishes directly without the order
        // query done in onBackPressed.
        findViewById(R.id.title_back).setOnClickListener(this);
        // init must run first because it assigns mWebView; initWeb and the loadUrl call below both
        // dereference it.
        init();
        initWeb();
        // When no url extra was supplied, this loads the empty string left in currentUrl.
        mWebView.loadUrl(currentUrl);
        LogUtil.d(TAG, "currentUrl = " + currentUrl);
    }

    public class paySuccess {
        /**
         * Page script calls this on a WebView background thread, not the UI thread. It posts
         * PayReturnEvent, reopens Shadowsocks with payReturn=1 and FLAG_ACTIVITY_CLEAR_TOP so
         * activities above an existing instance are cleared, then closes this page. onBackPressed
         * repeats the same sequence for order state 3.
         */
        @JavascriptInterface
        public void successReturn() {
            Intent toMainActivity = new Intent(H5PayActivity.this, Shadowsocks.class);
            toMainActivity.putExtra("payReturn", 1);
            toMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            EventBus.getDefault().post(new PayReturnEvent());
            startActivity(toMainActivity);
            finish();
        }
    }

    /**
     * Runs after init. It clears the cache including disk files, makes UTF-8 the default text
     * encoding and registers the bridge under the name page script uses.
     */
    public void initWeb() {
        mWebView.clearCache(true);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new paySuccess(), "paySuccess");
    }

    /**
     * Looks up the WebView and attaches its settings and every callback. It must precede initWeb
     * and loadUrl.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        mWebView = findViewById(R.id.webView);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE sends every load to the network instead of reading cached copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // statPV comes from BaseActivity and runs on each finished load, not only the
                // first one.
                LogUtil.d(TAG, "onPageFinished. url = " + url);
                statPV();
                String path1 = Uri.parse(currentUrl).getPath();
                String path2 = Uri.parse(url).getPath();
                if (path1.equals(path2)) {
                    pageId = 104;
                    startTimeRecord();
                }
                super.onPageFinished(view, url);
            }

            // Leaves the decision to the user: "continue" calls handler.proceed and "cancel" calls
            // handler.cancel.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(H5PayActivity.this);
                    builder.setMessage(getString(R.string.ssl_failed));
                    builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });
                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                }
            }

            // Returning true keeps the WebView from loading the URL itself. The checks run in
            // order, so a URL that matches an earlier prefix never reaches the platformapi test.
            // Unmatched URLs fall through to the default, which lets the WebView load them.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.d(TAG, "shouldOverrideUrlLoading. url = " + url);
                if(url.startsWith("weixin://wap/pay?")){ //微信支付
                    startPayApp(url, "com.tencent.mm", R.string.install_wx);
                    return true;
                }
                if (url.startsWith("alipays:") || url.startsWith("alipay")) { //支付宝支付
                    startPayApp(url, "com.eg.android.AlipayGphone", R.string.install_ali);
                    return true;
                }
                if(url.startsWith("upwrp:")){//银联支付
                    startPayApp(url, "com.unionpay", R.string.install_yl);
                    return true;
                }
                // Applies only on API levels above 23. A URL containing both "platformapi" and
                // "startapp" that matched no earlier prefix is parsed as an intent: URI rather
                // than opened with a plain view intent.
                if(Build.VERSION.SDK_INT>23&&url.contains("platformapi")&&url.contains("startapp")){//6.0以上支付宝支付
                    startAlipayActivity(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Any progress below 100 hides the page and shows the loading layout, so the page
                // appears only when fully loaded.
                if(newProgress == 100){
                    progressingView.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                }else{
                    mWebView.setVisibility(View.GONE);
                    progressingView.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A page title fills the header only when no title extra was supplied and the page
                // title is non-empty.
                if (TextUtils.isEmpty(intent_title) && !TextUtils.isEmpty(title)) {
                    setTitleText(title);
                }
                super.onReceivedTitle(view, title);
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Every download is handed to an external activity through a view intent instead
                // of being saved by the WebView.
                downloadByBrowser(url);
            }
        });

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A back-key down on the WebView finishes directly, skipping the order query.
                // Returning false leaves the event unconsumed, so it can still reach the
                // activity's onKeyDown.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    finish();
                }
                return false;
            }
        });
    }

    /**
     * CATEGORY_BROWSABLE limits resolution to activities that accept links opened from a browser.
     */
    private void downloadByBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        startActivity(intent);
    }

    private void startPayApp(String url, String packageName, int nameResId) {
        try {
            Intent payIntent = new Intent();
            payIntent.setAction(Intent.ACTION_VIEW);
            payIntent.setData(Uri.parse(url));
            startActivity(payIntent);
        } catch (ActivityNotFoundException notInstalled) {
            try {
                ToastUtils.showShort(getString(nameResId));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("market://details?id=" + packageName);
                intent.setData(content_url);
                startActivity(intent);
            } catch (Exception e) {
                ToastUtils.showToast(this, getString(nameResId));
            }
        }
    }

    /**
     * Parses the URL with URI_INTENT_SCHEME, adds CATEGORY_BROWSABLE, and clears the component and
     * selector so the parsed intent resolves only the way a link would. Any parse or start failure
     * is printed and otherwise ignored.
     */
    private void startAlipayActivity(String url) {
        try {
            Intent intent = Intent.parseUri(url,
                    Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (Exception e) {
           e.printStackTrace();
        }
    }


    @Override
    protected void mOnClick(View v) {
        if (v.getId() == R.id.title_back) {
            finish();
        }
    }

    /**
     * With a listid, leaving waits for the getOrder reply. State 3 returns to Shadowsocks the same
     * way successReturn does, any other state or onFailed just finishes, and a null data payload
     * or onLoginRequired falls back to the default back handling. Without a listid, the default
     * handling runs at once.
     */
    @Override
    public void onBackPressed() {
        if(!TextUtils.isEmpty(listId)){
            ApiProxy.INSTANCE.getOrder(this, listId, new ApiProxy.RequestListener<BaseDataResponse<PayOrderData>>() {
                @Override
                public void onSuccess(@NotNull BaseDataResponse<PayOrderData> response) {
                    statPV();
                    if(response.getData() == null){
                        // H5PayActivity.super is needed here because a plain super inside the
                        // anonymous listener would refer to the listener's own superclass.
                        H5PayActivity.super.onBackPressed();
                        return;
                    }
                    if(response.getData().getState() == 3){
                        Intent toMainActivity = new Intent(H5PayActivity.this, Shadowsocks.class);
                        toMainActivity.putExtra("payReturn", 1);
                        toMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        EventBus.getDefault().post(new PayReturnEvent());
                        startActivity(toMainActivity);
                        finish();
                    }else{
                        finish();
                    }
                }

                @Override
                public void onLoginRequired() {
                    H5PayActivity.super.onBackPressed();
                }

                @Override
                public void onFailed(int code, @NotNull String message) {
                    finish();
                }
            });
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Consumes the back key and routes it through onBackPressed so the order query runs. Any other
     * key returns false without reaching the superclass handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Detaches both clients first so no callback reaches the finishing activity, removes the
     * WebView from its parent before destroy, and turns off JavaScript. The null check covers the
     * case where init never assigned mWebView.
     */
    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.clearFormData();
            ViewParent parent = mWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebView);
            }
            mWebView.stopLoading();
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.clearView();
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.h5_pay_layout;
    }
}
