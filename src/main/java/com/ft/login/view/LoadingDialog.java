package com.ft.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ft.login.R;

/**
 * loading 对话框
 */
public class LoadingDialog extends Dialog{

    private final Activity mParentActivity;
    private final Context Mcontext;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialog);
        this.Mcontext = context;
        // The context must be an Activity; the dialog shows itself as soon as it is built.
        mParentActivity = (Activity) context;
        initContentView();
        show();

    }


    public void initContentView() {
        ImageView imageView = new ImageView(Mcontext);
        LinearLayout.LayoutParams layoutParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(R.mipmap.loading_white);
        setContentView(imageView);
        setCanceledOnTouchOutside(false);
        //开始加载动画
        Animation circleanimation = AnimationUtils.loadAnimation(Mcontext, R.anim.loading);
        imageView.startAnimation(circleanimation);
    }

    /**
     * 隐藏进度
     */
    @Override
    public void dismiss() {
        // Dismiss is skipped once the parent Activity is destroyed, so dismissing late is a no-op
        // rather than a window error; a finishing Activity still closes it.
        if ((mParentActivity != null) && (!mParentActivity.isDestroyed())) {
            super.dismiss();
        }
    }

}
