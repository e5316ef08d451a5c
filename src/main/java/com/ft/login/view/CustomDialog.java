/*
 * Builds a dialog from the view_dialog layout, which holds a message and three buttons. Setters
 * fill in the text, colors and listeners, and show() puts the layout into the dialog. show() sizes
 * the dialog to 90% of the screen width and hides every part whose text is still empty. Setters
 * must therefore run before show(), and a part hidden at show time is never made visible again.
 * show(time) can also post a delayed dismiss on a Handler, and each later show cancels the pending
 * one. The context is cast to Activity, so it must be one.
 */
package com.ft.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ft.login.R;
import com.github.shadowsocks.utils.CommonUtil;
import com.github.shadowsocks.utils.Constants;

/**
 * 自定义dialog
 */
public class CustomDialog {
    /**
     * Created once in initView and reused by every show().
     */
    private Dialog dlg;

    private TextView dialogMessage_tv;
    private TextView dialog_negative_btn;
    private TextView dialog_positive_btn;
    private TextView dialog_ok_btn;

    private View layout;

    private final Context context;

    private String message;
    private String okBtn;
    private String positiveBtn;
    private String negativeBtn;

    /**
     * Created lazily on the first timed show. The same Runnable is reused, so removeCallbacks can
     * cancel it.
     */
    private Handler handler;
    private Runnable runnable;

    public CustomDialog(Context context) {
        this.context = context;
        initView();
    }

    /** 设置显示状态 */
    public void show() {
        show(0);
    }

    /**
     * 设置显示状态， time > 0 说明需要定时销毁窗口
     */
    public void show(long time) {
        // Cancels an auto-dismiss left over from an earlier timed show, so a new show does not
        // close early.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        dlg.setContentView(layout);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        Window dialogWindow = dlg.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Width comes from the shared Constants.SCREEN_WIDTH value, for example 1080 gives
        // (int)(972.0) = 972. It is set after dlg.show() so the window exists.
        lp.width = (int) (Constants.SCREEN_WIDTH * 0.9);
        dialogWindow.setAttributes(lp);

        // Runs after the content is set, so parts whose text was never set become GONE. Calling a
        // setter after this does not make them visible again.
        initData();

        // A time of 0 or less, including the default from show(), leaves the dialog open until it
        // is dismissed some other way.
        if (time > 0) {
            if (handler == null) {
                handler = new Handler();
            }
            if (runnable == null) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                };
            }
            handler.postDelayed(runnable, time);
        }
    }

    /** 关闭dialog监听 */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        dlg.setOnDismissListener(onDismissListener);
    }

    /** 关闭dialog */
    public void dismiss() {
        dlg.dismiss();
    }

    /** 设置是否可取消 */
    public void setCancelAble(boolean isCancel) {
        dlg.setCancelable(isCancel);
    }

    /** 是否处于显示状态 */
    public boolean isShowing() {
        return dlg.isShowing();
    }

    /** 设置message */
    public void setMessage(String message) {
        // Passing 0f and 0 means the current text size and gravity stay as they are.
        setMessage(message, 0f, false, 0);
    }

    /** 设置message，isHtml是否支持标签 */
    public void setMessage(String message, boolean isHtml) {
        setMessage(message, 0f, isHtml, 0);
    }

    /** 设置message，gravity dialogMessage_tv的位置 */
    public void setMessage(String message, int gravity) {
        setMessage(message, 0f, false, gravity);
    }

    /** 设置message，textSize文字大小，isHtml是否支持标签，gravity dialogMessage_tv的位置 */
    public void setMessage(String message, float textSize, boolean isHtml, int gravity) {
        this.message = message;
        // 0f is the "keep current size" marker, so no caller can set a size of exactly zero.
        if (textSize != 0f) {
            dialogMessage_tv.setTextSize(textSize);
        }
        if (isHtml) {
            dialogMessage_tv.setText(Html.fromHtml(this.message));
        } else {
            dialogMessage_tv.setText(this.message);
        }
        // 0 means keep the layout's gravity. Any other value replaces it.
        if (gravity != 0) {
            dialogMessage_tv.setGravity(gravity);
        }
    }

    public void setPositiveBtn(String positiveBtn, View.OnClickListener onClickListener) {
        setPositiveBtn(positiveBtn, 0, 0, onClickListener);
    }

    /**
     * 设置 确定按钮
     * @param color 字体颜色
     * @param bgColor 背景色
     */
    public void setPositiveBtn(String positiveBtn, int color, int bgColor, View.OnClickListener onClickListener) {
        this.positiveBtn = positiveBtn;
        dialog_positive_btn.setText(this.positiveBtn);
        dialog_positive_btn.setOnClickListener(onClickListener);
        // Stored so that taps on the message text reuse the positive button's listener.
        this.mclick = onClickListener;

        // A color of 0 means keep the layout's color, so a fully transparent color cannot be set
        // through this method.
        if (color != 0) {
            dialog_positive_btn.setTextColor(color);
        }

        if (bgColor != 0) {
            dialog_positive_btn.setBackgroundColor(bgColor);
        }

    }
    public View getPositiveBtn(){
        return dialog_positive_btn;
    }
    /**
     * Set only by setPositiveBtn. It stays null until then, and message taps do nothing while it
     * is null.
     */
    View.OnClickListener mclick;

    public void setNegativeBtn(String negativeBtn, View.OnClickListener onClickListener) {
        setNegativeBtn(negativeBtn, 0, 0, onClickListener);
    }

    /**
     *  设置 取消按钮
     * @param color 字体颜色
     * @param bgColor 背景色
     */
    public void setNegativeBtn(String negativeBtn, int color, int bgColor, View.OnClickListener onClickListener) {
        this.negativeBtn = negativeBtn;
        dialog_negative_btn.setText(this.negativeBtn);
        dialog_negative_btn.setOnClickListener(onClickListener);
        if (color != 0) {
            dialog_negative_btn.setTextColor(color);
        }

        if (bgColor != 0) {
            dialog_negative_btn.setBackgroundColor(bgColor);
        }
    }

    /**
     *  设置 确定按钮
     */
    public void setOkBtn(String okBtn, View.OnClickListener onClickListener) {
        this.okBtn = okBtn;
        dialog_ok_btn.setText(this.okBtn);
        dialog_ok_btn.setOnClickListener(onClickListener);
    }

    private void initView() {
        // The cast needs an Activity context, and any other Context throws ClassCastException at
        // construction.
        layout = ((Activity) context).getLayoutInflater().inflate(
                R.layout.view_dialog, null);
        dialogMessage_tv = layout.findViewById(R.id.dialogMessage_tv);
        // Forwards message taps to the current positive listener at tap time, so a listener set
        // later still takes effect.
        dialogMessage_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mclick != null) {
                    mclick.onClick(v);
                }
            }
        });
        dialog_negative_btn = layout.findViewById(R.id.dialog_negative_btn);
        dialog_positive_btn = layout.findViewById(R.id.dialog_positive_btn);
        dialog_ok_btn = layout.findViewById(R.id.dialog_ok_btn);

        // The dialog uses the R.style.CustomDialog theme. Its content is attached only in show().
        dlg = new Dialog(context, R.style.CustomDialog);
    }

    /**
     * CommonUtil.isEmpty decides emptiness. Parts are only hidden here and never shown.
     */
    private void initData(){
        if (CommonUtil.isEmpty(message)){
            dialogMessage_tv.setVisibility(View.GONE);
        }
        if (CommonUtil.isEmpty(negativeBtn)){
            dialog_negative_btn.setVisibility(View.GONE);
        }
        if (CommonUtil.isEmpty(positiveBtn)){
            dialog_positive_btn.setVisibility(View.GONE);
        }
        if (CommonUtil.isEmpty(okBtn)){
            dialog_ok_btn.setVisibility(View.GONE);
        }
    }

}
