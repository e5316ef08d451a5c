/*
 * Shows Android toasts through one shared static Toast, either reusing it for plain text or
 * replacing it with toasts built from inflated custom layouts. The methods without a Context
 * parameter use the context stored by init, so init must run before them. Every show path calls
 * hookToast on API level 25 only, which reaches into the toast's internal mTN object and wraps its
 * mHandler so that exceptions thrown while handling toast messages are printed instead of
 * propagated. The showLong and showShort variants cancel the previous toast before making a new
 * one; showImageToas does not.
 */
package com.github.shadowsocks.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ft.login.R;

import java.lang.reflect.Field;

public class ToastUtils {
    /**
     * Shared by all show methods: each new toast overwrites it, and cancelToast and showToast read
     * it.
     */
    private static Toast mToast = null;
    /**
     * Set only by init; getContext and both layout inflaters depend on it, so those calls fail
     * while it is null.
     */
    private static Context sContext;

    /**
     * 复用同一个 Toast 显示文本
     */
    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * 复用同一个 Toast 显示文本
     */
    public static void showToast(Context context, String message, int showTime) {
        // A message that CommonUtil.isEmpty rejects returns before any toast is touched, so the
        // current one stays as it is.
        if (CommonUtil.isEmpty(message)) {
            return;
        }

        // One Toast is reused across calls, so a message shown while another is visible replaces
        // its text instead of queueing a second toast. A toast with its own view (showShort,
        // showImageToas) has no standard message view, so a new one is made in its place.
        if (mToast == null || (mToast.getView() != null && mToast.getView().findViewById(android.R.id.message) == null)) {
            mToast = Toast.makeText(context, message, showTime);
        } else {
            mToast.setText(message);
            mToast.setDuration(showTime);
        }
        // Only API level 25 gets the handler wrapper; other levels show the toast unchanged.
        if (Build.VERSION.SDK_INT == 25) {
            hookToast(mToast);
        }
        mToast.show();
    }

    public static void init(Context context) {
        sContext = context;
    }

    public static void showLong(String message) {
        // The previous toast is hidden first, so the new long toast does not wait behind it.
        cancelToast();
        mToast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
        if (Build.VERSION.SDK_INT == 25) {
            hookToast(mToast);
        }
        mToast.show();
    }

    public static void showLong(int messageId) {
        cancelToast();
        mToast = Toast.makeText(getContext(), messageId,
                Toast.LENGTH_LONG);
        if (Build.VERSION.SDK_INT == 25) {
            hookToast(mToast);
        }
        mToast.show();
    }

    /**
     * 默认显示样式
     */
    public static void showShort(String message) {
        // R.color.white is a color resource id, which showTextToas resolves through
        // getResources().getColor.
        showShort(message, R.color.white, getContext().getDrawable(R.drawable.bg_toast));
    }

    /**
     * @param background 背景 需要自己实现圆角效果，Toas框不能透明
     */
    public static void showShort(String message, int textColor, Drawable background) {
        cancelToast();
        showTextToas(message, textColor, background);
    }

    /**
     * 自定义带图的布局
     */
    public static void showImageToas(String message, Drawable drawable) {
        LayoutInflater inflate = LayoutInflater.from(sContext);
        View root = inflate.inflate(R.layout.toast_image_layout, null);
        TextView tvMesage = root.findViewById(R.id.tv_message);
        ImageView ivIcon = root.findViewById(R.id.toast_iv);
        // A null drawable hides the icon with GONE, so it takes no space in the layout.
        if (drawable != null) {
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setImageDrawable(drawable);
        } else {
            ivIcon.setVisibility(View.GONE);
        }
        tvMesage.setText(message);
        // makeText only supplies a toast carrying the message; setView then replaces its standard
        // view with root, which is why showToast later makes a fresh toast instead of calling
        // setText.
        mToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        mToast.setView(root);
        if (Build.VERSION.SDK_INT == 25) {
            hookToast(mToast);
        }
        mToast.show();
    }

    /**
     * 自定义背景 Toas
     */
    public static void showTextToas(String message, int textColor, Drawable background) {
        LayoutInflater inflate = LayoutInflater.from(sContext);
        View root = inflate.inflate(R.layout.toast_text_layout, null);
        LinearLayout llMessage = root.findViewById(R.id.layout_message);
        if (background != null) {
            llMessage.setBackground(background);
        }
        TextView tvMesage = root.findViewById(R.id.tv_message);
        // textColor is a color resource id rather than a color value; -1 keeps the layout's own
        // text color.
        if (textColor != -1) {
            tvMesage.setTextColor(getContext().getResources().getColor(textColor));
        }
        tvMesage.setText(message);

        //加判断，不然不在主线程中会报 Can't create handler inside thread that has not called Looper.prepare()
        try {
            mToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            // The toast is centred here, but the main-thread fallback below sets no gravity, so
            // that toast appears at the default position.
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.setView(root);
            if (Build.VERSION.SDK_INT == 25) {
                hookToast(mToast);
            }
            mToast.show();
        } catch (Exception e) {
            // The fallback makes and shows the toast on the main thread, so the calling thread
            // returns at once.
            new Handler(Looper.getMainLooper()).post(() -> {
                mToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                mToast.setView(root);
                if (Build.VERSION.SDK_INT == 25) {
                    hookToast(mToast);
                }
                mToast.show();
            });
        }
    }

    public static void showShort(int resId) {
        // The string is resolved here and then shown in the default style: white text on the
        // bg_toast background.
        showShort(getContext().getResources().getString(resId));
    }

    private static void cancelToast() {
        // mToast is null until the first toast is made, and then there is nothing to cancel.
        if (null != mToast)
            mToast.cancel();
    }

    private static Context getContext() {
        return sContext;
    }

    /**
     * API 25 上替换 Toast 内部 Handler，吞掉处理消息时抛出的异常
     */
    private static void hookToast(Toast toast) {
        try {
            // mTN and mHandler are internal members of the platform Toast. Any failed lookup or
            // access is caught and printed, and the toast is still shown without the wrapper.
            Field tnField = toast.getClass().getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            // The existing handler is wrapped rather than discarded, so every message still
            // reaches the original handling logic.
            handlerField.set(tn, new ToastNewHandler((Handler) handlerField.get(tn)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 包装原 Handler，处理消息时的异常只打印不抛出
     */
    private static class ToastNewHandler extends Handler {
        /**
         * The original handler; its handleMessage does all the real work.
         */
        private final Handler impl;

        public ToastNewHandler(Handler handler) {
            this.impl = handler;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // The wrapped handler's handleMessage runs directly on the thread that delivered
                // the message to this wrapper.
                impl.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
