/*
 * Builds and configures the app's prompt dialogs on the single prompt_dia layout, which holds a
 * message, an optional icon, tick and title, a left button that is always visible and a right
 * button that appears only when its text is non-null. Public helpers pick colours, backgrounds and
 * strings and funnel into the void promptDialog(Context, CustomBaseDialog, ...) builder. That
 * builder binds every view and shows the dialog only when given a live Activity context.
 * Two-button variants wrap a DialogInterface.OnClickListener so each click dismisses first and
 * then reports BUTTON_CANCEL or BUTTON_CONFIRM, while confirm-only variants put the confirm text
 * on the left button. Helpers that pass a null context return an unshown dialog that the caller
 * must show, and startDialog separately fills the start_dialog layout with a text.
 */
package com.ft.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ft.login.R;
import com.ft.login.dialog.CustomBaseDialog;

/**
 * 提示框<br/>
 * 修改提示框，适上下布局带对号以及左右button
 */
public class PromptDialog {
    /**
     * Values passed as the which argument of DialogInterface.OnClickListener: the left button of
     * two-button dialogs reports BUTTON_CANCEL, and the right button and the single confirm button
     * report BUTTON_CONFIRM.
     */
    public static final int BUTTON_CANCEL = 0;// 取消
    public static final int BUTTON_CONFIRM = 1;// 确定

    public static Dialog promptVipTipDialog(Context context, String strContent,
                                            DialogInterface.OnClickListener okListener) {
        // Only the right-button text is chosen here, from the upgrade_to_vip string, and the rest
        // comes from the four-argument overload.
        String strOK = context.getResources().getString(R.string.upgrade_to_vip);
        return promptVipTipDialog(context, strContent, strOK, okListener);
    }

    public static Dialog promptVipTipDialog(Context context, String strContent,
                                            String strOK, final DialogInterface.OnClickListener okListener) {
        int iColorOne = context.getResources().getColor(R.color.text_light_gray);// 白灰
        Drawable drawableOne = context.getResources().getDrawable(R.drawable.bg_default_btn_cancel);
        int iColorTwo = context.getResources().getColor(R.color.gold_btn_text);// 金色
        Drawable drawableTwo = context.getResources().getDrawable(R.drawable.bg_gold_button);
        // The dialog is non-cancelable, with grey cancel text on the left and gold strOK on the
        // right, and it is shown at once through the private promptDialog, which needs an Activity
        // context.
        return promptDialog(context, false, strContent,
                R.string.cancel, iColorOne, drawableOne,
                strOK, iColorTwo, drawableTwo, okListener);
    }

    /**
     * 弹框（只带确认）
     */
    public static Dialog promptConfirmDialog(Context context, String strContent, final DialogInterface.OnClickListener okListener) {
        return promptConfirmDialog(context, null, null, false, strContent, okListener);
    }

    public static Dialog promptNoticeDialog(Context context, String tips, String strContent, final DialogInterface.OnClickListener okListener) {
        // Same as promptConfirmDialog except that tips goes into the title view, which stays
        // hidden when the title is null.
        return promptConfirmDialog(context, null, tips, false, strContent, okListener);
    }


    public static Dialog promptPayConfirmDialog(Context context, Drawable mDrawable, boolean mTickVisibility, String strContent, final DialogInterface.OnClickListener okListener) {
        // Pay result dialogs are built ahead and shown only when the order's state comes back.
        return promptConfirmDialog(context, mDrawable, null, mTickVisibility, strContent, okListener, false);
    }

    public static Dialog promptConfirmDialog(Context context, Drawable mDrawable, String mTitle, boolean mTickVisibility, String strContent, final DialogInterface.OnClickListener okListener) {
        return promptConfirmDialog(context, mDrawable, mTitle, mTickVisibility, strContent, okListener, true);
    }

    /**
     * The confirm text goes on the left button and strTwo is null, so the right button is hidden
     * and the one visible button reports BUTTON_CONFIRM. When show is false the builder gets a
     * null context and skips its show step, although the CustomBaseDialog is still created with
     * the real context.
     */
    private static Dialog promptConfirmDialog(Context context, Drawable mDrawable, String mTitle, boolean mTickVisibility, String strContent, final DialogInterface.OnClickListener okListener, boolean show) {
        final CustomBaseDialog dialog = new CustomBaseDialog(context, R.style.edit_AlertDialog_style);
        String strOK = context.getString(R.string.confirm);
        int iColorOne = Color.WHITE;// white
        Drawable drawableOne = context.getDrawable(R.drawable.bg_default_btn_round);// blue

        promptDialog(show ? context : null, dialog, false, mDrawable,
                mTitle, mTickVisibility, strContent,
                strOK, iColorOne,
                drawableOne, null, 0, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing before calling okListener means the dialog closes even when
                        // okListener is null.
                        dialog.dismiss();
                        if (okListener != null) {
                            okListener.onClick(dialog, BUTTON_CONFIRM);
                        }
                    }
                }, null);
        return dialog;
    }

    /**
     * 操作提示框
     *
     * @param context       上下文
     * @param blnCancelable 能否手动取消dialog
     * @param strContent    提示内容
     * @param strCancel     取消按钮的文字资源id
     * @param strOK         确定按钮的文字资源id
     * @param listener      按钮的listener，which 为 BUTTON_CANCEL 或 BUTTON_CONFIRM
     */
    public static Dialog promptTipDialog(Context context, boolean blnCancelable,
                                         String strContent, int strCancel, int strOK,
                                         DialogInterface.OnClickListener listener) {
        // strCancel and strOK are string resource ids that are resolved later in the private
        // overloads, and the left button gets the grey cancel style here.
        int iColorOne = context.getResources().getColor(R.color.text_light_gray);// 白灰
        Drawable drawableOne = context.getResources().getDrawable(R.drawable.bg_default_btn_cancel);
        return promptTipDialog(context, blnCancelable, strContent, strCancel,
                iColorOne, drawableOne, strOK,
                listener);
    }

    /**
     * 蓝色样式的操作提示框
     */
    public static Dialog promptBlueTipDialog(Context context, Boolean blnCancelable, String strContent, int strCancel,
                                             int strOK, DialogInterface.OnClickListener listener) {
        // Only the left button's colours differ from promptTipDialog, and the right button keeps
        // the white-on-round style set in the private overload.
        int iColorOne = context.getResources().getColor(R.color.text_bright_blue);// 亮蓝
        Drawable drawableOne = context.getResources().getDrawable(R.drawable.bg_default_btn_connecting);// 蓝 合成图
        return promptTipDialog(context, blnCancelable, strContent, strCancel, iColorOne, drawableOne, strOK, listener);
    }

    /**
     * This is the shared tail of both tip variants: it resolves strOK to text and fixes the right
     * button to white text on bg_default_btn_round.
     */
    private static Dialog promptTipDialog(Context context, Boolean blnCancelable, String strContent, int strCancel, int iColorOne, Drawable drawableOne, int strOK, DialogInterface.OnClickListener listener) {
        int iColorTwo = Color.WHITE;// white
        Drawable drawableTwo = context.getResources().getDrawable(R.drawable.bg_default_btn_round);// blue
        String ok = context.getResources().getString(strOK);// 确定
        // blnCancelable is a Boolean here and is unboxed when passed on, so a null value throws
        // NullPointerException.
        return promptDialog(context, blnCancelable,
                strContent,
                strCancel, iColorOne, drawableOne,
                ok, iColorTwo,
                drawableTwo,
                listener);
    }

    /**
     * 自定定提示框
     *
     * @param blnCancelable 能否手动取消dialog
     * @param strContent    提示内容
     * @param strOne        左按钮的文字资源id
     * @param okListener    按钮的listener，左按钮 BUTTON_CANCEL，右按钮 BUTTON_CONFIRM
     */
    private static Dialog promptDialog(Context context, boolean blnCancelable,
                                       String strContent, int strOne, int iColorOne, Drawable drawableOne,
                                       String strTwo, int iColorTwo, Drawable drawableTwo,
                                       final DialogInterface.OnClickListener okListener) {
        // This uses the CustomDialog style, unlike the confirm-only and result dialogs, which use
        // edit_AlertDialog_style.
        final CustomBaseDialog dialog = new CustomBaseDialog(context, R.style.CustomDialog);
        // strOne is a resource id, so an unknown id makes getString throw before any view is
        // configured.
        String cancel = context.getResources().getString(strOne);// 取消
        promptDialog(context, dialog,
                blnCancelable, null, null, false, strContent,
                cancel, iColorOne, drawableOne,
                strTwo, iColorTwo, drawableTwo,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both buttons dismiss first and then call the same okListener, which
                        // tells them apart only by the which value.
                        dialog.dismiss();
                        if (okListener != null) {
                            okListener.onClick(dialog, BUTTON_CANCEL);
                        }
                    }
                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (okListener != null) {
                            okListener.onClick(dialog, BUTTON_CONFIRM);
                        }
                    }
                });
        return dialog;
    }

    /**
     * @param context
     * @param dialog         对话框
     * @param blnCancelable  能否手动取消dialog
     * @param strContent     提示内容
     * @param strOne         左按钮的文字
     * @param drawableOne    左按钮背景
     * @param cancelListener 左按钮的listener
     * @param strTwo         右按钮的文字，为 null 时不显示右按钮
     * @param drawableTwo    右按钮背景
     * @param okListener     右按钮的listener
     */
    public static void promptDialog(final Context context, CustomBaseDialog dialog,
                                    boolean blnCancelable, Drawable drawableIcon, String mTitle, boolean mTickVisibility,
                                    String strContent, String strOne, int iColorOne, Drawable drawableOne,
                                    String strTwo, int iColorTwo, Drawable drawableTwo,
                                    View.OnClickListener cancelListener,
                                    View.OnClickListener okListener) {
        // A null dialog makes the call a no-op: no view is touched and nothing is shown.
        if (dialog == null)
            return;
        // The layout must be set before the findViewById calls below, because until then the
        // dialog has no views to find.
        dialog.setContentView(R.layout.prompt_dia);
        dialog.setCancelable(blnCancelable);

        ImageView promptImg = dialog.findViewById(R.id.prompt_img);
        // A null icon hides the image view, and any non-null drawable shows it.
        if (drawableIcon == null){
            promptImg.setVisibility(View.GONE);//图标--默认不显示
        }else {
            promptImg.setVisibility(View.VISIBLE);
            promptImg.setImageDrawable(drawableIcon);
        }

        ImageView tickIv = dialog.findViewById(R.id.success_prompt_tick_iv);
        if (mTickVisibility) tickIv.setVisibility(View.VISIBLE);//对号--默认不显示
        else tickIv.setVisibility(View.GONE);

        TextView titleTv = dialog.findViewById(R.id.tips_title);
        // Only a null title hides the title view, so an empty string still shows an empty title.
        if (mTitle == null) titleTv.setVisibility(View.GONE);//标题--默认不显示
        else {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(mTitle);
        }

        TextView contentView = dialog.findViewById(R.id.prompt_content);
        Button btnOne = dialog.findViewById(R.id.button_1);
        Button btnTwo = dialog.findViewById(R.id.button_2);

        contentView.setText(strContent);
        // The left button is always made visible, even in promptResultDialog, where it gets empty
        // text, colour 0 and no background or listener.
        btnOne.setVisibility(View.VISIBLE);

        btnOne.setText(strOne);
        btnOne.setTextColor(iColorOne);
        // A null cancelListener leaves the left button without a click action.
        btnOne.setOnClickListener(cancelListener);
        btnOne.setBackground(drawableOne);

        // A null strTwo hides the right button and leaves its text, colour, listener and
        // background unset, and the confirm-only dialogs rely on this.
        if (strTwo == null)
            btnTwo.setVisibility(View.GONE);
        else {
            btnTwo.setVisibility(View.VISIBLE);
            btnTwo.setText(strTwo);
            btnTwo.setTextColor(iColorTwo);
            btnTwo.setOnClickListener(okListener);
            btnTwo.setBackground(drawableTwo);
        }

        // Only non-cancelable dialogs get this listener. It consumes KEYCODE_SEARCH by returning
        // true and returns false for every other key, which leaves those keys to default handling.
        if (!blnCancelable) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    } else {
                        return false; //其他键正常处理
                    }
                }
            });
        }
        // The dialog is shown only for a non-null context that is not finishing, and because the
        // context is cast to Activity, a non-Activity context throws ClassCastException here. The
        // isShowing check avoids calling show() on a dialog that is already visible.
        if (context != null && !((Activity) context).isFinishing()) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    public static Dialog startDialog(Context context, Dialog dialog, boolean blnCancelable, String strContent, boolean blnFullScreen) {
        // startDialog returns null for a null dialog. Otherwise it returns the same dialog filled
        // with strContent and does not show it.
        if (dialog == null)
            return null;
        dialog.setContentView(R.layout.start_dialog);
        dialog.setCancelable(blnCancelable);
        // Full-screen mode paints the content frame white and stretches the window to MATCH_PARENT
        // in both directions, and context is read only in this branch.
        if (blnFullScreen) {
            FrameLayout flContent = dialog.findViewById(R.id.start_dialog_fl);
            Drawable drawableWhite = context.getResources().getDrawable(R.color.white);
            flContent.setBackground(drawableWhite);

            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }

        final TextView contentTv = dialog.findViewById(R.id.load_tv);
        contentTv.setText(strContent);
        // This uses the same key handling as the prompt builder: the search key is swallowed and
        // other keys pass through.
        if (!blnCancelable) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    } else {
                        return false; //其他键正常处理
                    }
                }
            });
        }
        return dialog;
    }

    public static Dialog promptResultDialog(Context context, int resid, String strContent, String strOK,
                                            final View.OnClickListener okListener) {
        // The result dialog uses a gold strOK button on the right and an icon loaded from resid,
        // and it is returned unshown because the chained promptDialog passes a null context.
        int iColorTwo = context.getResources().getColor(R.color.gold_btn_text);// 金色
        Drawable drawableTwo = context.getResources().getDrawable(R.drawable.bg_gold_button);
        boolean blnCancelable = false;
        Drawable drawable = context.getResources().getDrawable(resid);
        CustomBaseDialog dialog = new CustomBaseDialog(context, R.style.edit_AlertDialog_style);
        // The argument order differs from the builder, with the tick flag before the icon and the
        // cancelable flag after it. Here the tick is false and the left button gets empty text and
        // colour 0.
        return promptDialog(dialog, false,
                drawable,
                blnCancelable, strContent, "", 0, null,
                strOK, iColorTwo, drawableTwo,
                null, okListener);
    }

    /**
     * 注：需要打开dialog
     *
     * @param dialog          对话框
     * @param mTickVisibility 是否显示对号
     * @param blnCancelable   能否手动取消dialog
     * @param strContent      提示内容
     * @param strOne          左按钮的文字
     * @param drawableOne     左按钮背景
     * @param cancelListener  左按钮的listener
     * @param strTwo          右按钮的文字
     * @param drawableTwo     右按钮背景
     * @param okListener      右按钮的listener
     */
    public static Dialog promptDialog(CustomBaseDialog dialog,
                                      boolean mTickVisibility, Drawable drawableIcon, boolean blnCancelable,
                                      String strContent, String strOne, int iColorOne, Drawable drawableOne,
                                      String strTwo, int iColorTwo, Drawable drawableTwo,
                                      View.OnClickListener cancelListener,
                                      View.OnClickListener okListener) {
        // Because the context and the title passed here are null, this overload never shows the
        // dialog and always hides the title, so the caller must call show().
        promptDialog(null, dialog, blnCancelable,
                drawableIcon, null, mTickVisibility, strContent,
                strOne, iColorOne, drawableOne,
                strTwo, iColorTwo, drawableTwo,
                cancelListener,
                okListener);
        return dialog;
    }
}
