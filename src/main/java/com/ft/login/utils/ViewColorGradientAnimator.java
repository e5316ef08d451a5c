/*
 * Fades a view from one color to another by running an ARGB ValueAnimator between two parsed color
 * strings. Each animation frame posts the current color as a message to a Handler. The Handler
 * applies it as the background color when optType is 0, or as the text color when optType is 1.
 * startAnimator must run first, because it stores the view and mode that the Handler reads.
 */
package com.ft.login.utils;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * 添加颜色渐变动画
 *
 * optType 0：设置背景，1：设置文本颜色
 */
public class ViewColorGradientAnimator {

    /**
     * Message id that tells color-update messages apart from any other message the Handler
     * receives.
     */
    private static final int ROUTE_BG_VALUE = 200;


    private View view;
    /**
     * Read by the Handler on every frame, so a new startAnimator call switches the mode for later
     * messages.
     */
    private int optType = 0;
    private final String startColor = "";
    private final String endColor = "";

    private ValueAnimator routeBgBeforOffValueAnimator;
    private final long animatorDuration = 1000;

    public void startAnimator(View view, int optType, String startColor, String endColor, int animatorDuration) {
        this.view = view;
        this.optType = optType;
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, so bad input
        // fails before anything starts.
        routeBgBeforOffValueAnimator = ValueAnimator.ofArgb(Color.parseColor(startColor), Color.parseColor(endColor));
        // Frames are sent through the Handler as boxed ints in Message.obj rather than applied in
        // this listener.
        routeBgBeforOffValueAnimator.addUpdateListener(animation -> {
            int currentValue = (int) animation.getAnimatedValue();
            Message message = Message.obtain();
            message.obj = currentValue;
            message.what = ROUTE_BG_VALUE;
            routeBgHandler.sendMessage(message);
        });
        //设置执行时间（毫秒）
        routeBgBeforOffValueAnimator.setDuration(animatorDuration);
        //设置重复模式
        routeBgBeforOffValueAnimator.setRepeatMode(ValueAnimator.RESTART);
        //设置线性插值器
        routeBgBeforOffValueAnimator.setInterpolator(new LinearInterpolator());
        //开始动画
        routeBgBeforOffValueAnimator.start();
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructed this object.
     */
    private final Handler routeBgHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == ROUTE_BG_VALUE) {
                try {
                    int currentValue = (int) msg.obj;
                    if (view != null) {
                        // With optType 1 the view must be a TextView. A failed cast is caught and
                        // only printed.
                        if (optType == 0) {
                            view.setBackgroundColor(currentValue);
                        } else if (optType == 1) {
                            ((TextView) view).setTextColor(currentValue);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


}
