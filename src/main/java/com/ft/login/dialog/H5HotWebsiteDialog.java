/*
 * Hosts a web page in a bottom dialog and lets the dialog open only after that page has loaded
 * without a main-frame or SSL error. The constructor calls loadView before initWeb because initWeb
 * configures mWebView, which initViews assigns. WebClient records load progress in the shared
 * webLoaded and webError flags, and show reads them to decide whether to appear or retry. Script
 * on the page can call appAction to send a link to the external browser or to close the dialog.
 */
package com.ft.login.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ft.login.R;
import com.ft.login.utils.Utils;
import com.github.shadowsocks.utils.ToastUtils;

import org.jetbrains.annotations.NotNull;

public class H5HotWebsiteDialog extends BaseBottomDialog {
    private WebView mWebView;
    /**
     * Set by onPageFinished; nothing in this class clears it, so one finished load keeps it true.
     */
    public boolean webLoaded = false;
    public boolean webError = false;

    public H5HotWebsiteDialog(@NotNull Context context) {
        super(context);
        loadView();
        initWeb();
    }

    public void setUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public void initViews(@NotNull View view) {
        mWebView = view.findViewById(R.id.hot_web_view);
    }

    @Override
    public void show() {
        // Both flags are plain booleans, so the non-short-circuit & gives the same result as &&.
        // For example, loaded=true and error=false shows the dialog, while loaded=false and
        // error=false only shows the toast.
        if(webLoaded&!webError){
            super.show();
        }else{
            if(webError){
                // Clearing webError after the reload lets a later show succeed, as long as the
                // reload raises no new error.
                mWebView.reload();
                webError = false;
            }
            ToastUtils.showShort(R.string.network_not_available);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWeb() {
        // Passing true also deletes disk-cached files, so the page is fetched fresh.
        mWebView.clearCache(true);
        mWebView.getSettings().
                setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().
                setJavaScriptEnabled(true);
        // Page script reaches only the @JavascriptInterface methods of webAction, through the
        // global name appAction.
        mWebView.addJavascriptInterface(new webAction(), "appAction");
        mWebView.setWebViewClient(new WebClient());
    }

    private void onOpenBrowserWeb(String url) {
        Utils.openInBrowser(getContext(), url);
    }

    @Override
    public int getLayoutId() {
        return R.layout.web_hot_websites_dialg;
    }

    public class webAction {
        @JavascriptInterface
        public void goWebBrowser(String url) {
            onOpenBrowserWeb(url);
            // The dialog closes once the link has been handed to the external browser.
            H5HotWebsiteDialog.this.dismiss();
        }

        @JavascriptInterface
        public void closeWebBrowser() {
            H5HotWebsiteDialog.this.dismiss();
        }
    }

    class WebClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.e("cc_test", "onReceivedError: ");
            // Only a failure of the page itself counts; a part such as an image may fail while the
            // page shows. webLoaded is not reset here, so an error after an earlier load still
            // blocks show until the reload clears webError.
            if (request.isForMainFrame()) {
                webError = true;
            }
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
            Log.e("cc_test", "onReceivedSslError: ");
            // The inherited handler cancels the SSL request, so the page does not load and show
            // stays blocked.
            webError = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            super.onPageStarted(view, url, icon);
            Log.e("cc_test", "onPageStarted, url: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.e("cc_test", "onPageFinished, url: " + url);
            webLoaded = true;
        }
    }
}
