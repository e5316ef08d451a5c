/*
 * Shows a web page whose URL and optional title come from intent extras, with an EmptyViewManager
 * overlay covering it while loading or after a network error. The WebView stays hidden until the
 * chrome client reports 100% progress. A host-lookup or connect error of the page (not of a
 * sub-resource) switches the overlay to NETWORK_ERROR, and it stays there until refreshData resets
 * it to LOADING and reloads. onDestroy detaches the clients and tears the WebView down before the
 * base class finishes.
 */
package com.ft.login.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.ft.login.R;
import com.ft.login.base.BaseActivity;
import com.ft.login.dialog.coupon.EmptyType;
import com.ft.login.dialog.coupon.EmptyViewManager;
import com.ft.login.utils.AndroidBug5497Workaround;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.StringUtils;

/**
 * H5界面
 */
public class H5Activity extends BaseActivity implements EmptyViewManager.OnRefreshListener {

    /**
     * home page url
     */
    private String HOME_PAGE = "";
    private WebView mWebView;
    private String intent_title = "";
    private EmptyViewManager emptyViewManager;

    /**
     * Both extras are read back in onCreate; a null or empty title lets the page's own title be
     * shown instead.
     */
    public static void launch(Activity activity, String text, String homePage) {
        Intent intent = new Intent(activity, H5Activity.class);
        intent.putExtra("title", text);
        intent.putExtra("page", homePage);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate so intent_title is already set for getPageId and any other
        // hook the base class calls during its setup.
        intent_title = getIntent().getStringExtra("title");
        super.onCreate(savedInstanceState);
        AndroidBug5497Workaround.assistActivity(this);

        emptyViewManager = new EmptyViewManager(this, findViewById(R.id.fl_content), this);
        emptyViewManager.setType(EmptyType.LOADING);

        if (!TextUtils.isEmpty(intent_title)) {
            setTitleText(intent_title);
        }
        HOME_PAGE = getIntent().getStringExtra("page");
        findViewById(R.id.title_back).setOnClickListener(this);
        init();
        // Gives the WebView a transparent background so the layout behind it shows through until
        // page content paints.
        mWebView.setBackgroundColor(0);
        mWebView.getBackground().setAlpha(0);
        mWebView.loadUrl(HOME_PAGE);
        emptyViewManager.setVisible(true);
        // Starts hidden behind the loading overlay; onProgressChanged reveals it only at 100%.
        mWebView.setVisibility(View.GONE);
    }

    /* WebView init */
    private void init() {

        mWebView = findViewById(R.id.webView);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

        //WebView设置
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Pages that declare no charset are decoded as GBK; LOAD_NO_CACHE below makes every load
        // come from the network.
        webSettings.setDefaultTextEncodingName("GBK");
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Runs the page-view statistic each time the WebView reports a finished page.
                statPV();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                Log.e("cc_test", "onReceivedError: request:" + request.getUrl() + ", error:" + error.getErrorCode() + ", message: " + error.getDescription());
                int code = error.getErrorCode();

                // Only DNS and connection failures of the page itself show the error view; other
                // error codes, and failed sub-resources, leave the overlay to the progress logic.
                if (request.isForMainFrame() && (code == WebViewClient.ERROR_HOST_LOOKUP || code == WebViewClient.ERROR_CONNECT)) {
                    showErrorView();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                LogUtil.e("cc_test", "progress changed: " + newProgress);
                // Once an error is shown, further progress events must not hide it; otherwise a
                // 100% event after a failed load would reveal a blank page.
                if (emptyViewManager.getType() != EmptyType.NETWORK_ERROR) {
                    if (newProgress == 100) {
                        emptyViewManager.setVisible(false);
                        emptyViewManager.setType(EmptyType.SUCCESS);
                        mWebView.setVisibility(View.VISIBLE);
                    } else {
                        mWebView.setVisibility(View.INVISIBLE);
                        emptyViewManager.setType(EmptyType.LOADING);
                        emptyViewManager.setVisible(true);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {

                // The page title is used only when no title was passed in, so a caller-supplied
                // title always wins.
                if (TextUtils.isEmpty(intent_title) && !StringUtils.isEmpty(title)) {
                    setTitleText(title);
                }
                super.onReceivedTitle(view, title);
            }
        });

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back on the WebView closes the activity instead of going back in page history;
                // returning false lets the event continue.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    H5Activity.this.finish();
                }

                return false;
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.h5_layout;
    }

    @Override
    protected int getPageId() {
        // Returns 105 only when the passed title is exactly this literal; every other page reports
        // 0.
        if ("邀请好友".equals(intent_title)) {
            return 105;
        }
        return 0;
    }

    protected boolean isLoading() {
        return emptyViewManager.getType() == EmptyType.LOADING;
    }

    private void showErrorView() {
        mWebView.setVisibility(View.GONE);
        emptyViewManager.setType(EmptyType.NETWORK_ERROR);
        emptyViewManager.setVisible(true);
    }

    @Override
    protected void mOnClick(View v) {
        if (v.getId() == R.id.title_back) {
            finish();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the clients first so no callback reaches the activity being destroyed, then
        // clears cached data and removes the view from its parent before destroy().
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
    public void refreshData() {
        // Sets LOADING before reload so the NETWORK_ERROR guard in onProgressChanged stops
        // blocking progress updates.
        emptyViewManager.setType(EmptyType.LOADING);
        mWebView.reload();
    }
}
