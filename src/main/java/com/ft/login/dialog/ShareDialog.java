/*
 * Builds and shows a centered share dialog with a title, an image, rule text and a confirm button.
 * Each constructor inflates dialog_share and binds the five views. The nested Builder stores the
 * optional values, and build creates the dialog, applies only the values that were set and wires
 * the close and confirm clicks. show resizes the window after the base show, so callers use build
 * and then show.
 */
package com.ft.login.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ft.login.R;
import com.github.shadowsocks.utils.StringUtils;
import com.github.shadowsocks.utils.Utils;

public class ShareDialog extends Dialog {
    //消息接口回调
    public interface ConfirmStatus {
        void onConfirm();

        void onCancel(int dissmissFlag);
    }

    private RelativeLayout shareCloseRl;

    private TextView shareTitleTv;

    private ImageView shareIv;

    private TextView shareRuleTipsTv;

    private TextView shareConfirmTv;

    private ConfirmStatus confirmCallBack;

    public ShareDialog(@NonNull Context context) {
        super(context);
        initView();
    }

    public ShareDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected ShareDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }
    private void initView() {
        // Inflating with a null parent drops the root's layout params, so the window size comes
        // from changeWindowParams instead.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share, null);
        setContentView(view);
        shareCloseRl = view.findViewById(R.id.dialog_share_close_rl);
        shareTitleTv = view.findViewById(R.id.dialog_share_title_tv);
        shareIv = view.findViewById(R.id.dialog_share_iv);
        shareRuleTipsTv = view.findViewById(R.id.dialog_share_rule_tips_tv);
        shareConfirmTv = view.findViewById(R.id.dialog_share_confirm_tv);
    }

    @Override
    public void show() {
        super.show();

        // Runs on every show, so the 270dp width and centering are reapplied each time the dialog
        // is shown.
        changeWindowParams();
    }

    public void changeWindowParams() {
        Window window = getWindow();
        // The width change is skipped if the dialog has no window.
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = Utils.dpToPx(getContext(), 270);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }


    /**
     * 消息弹窗-建造类
     */
    public static class Builder {
        private final Context context;
        private final int themeResId;
        private ShareDialog shareDialog;
        private String shareTitleStr;
        /**
         * -1 marks "not set"; build then keeps the image from the layout.
         */
        private int shareIv = -1;
        /**
         * -1 marks "not set"; build then keeps the button background from the layout.
         */
        private int shareButtonBg = -1;
        private String sharRuleTipsStr;
        private String shareButtonStr;
        private ConfirmStatus confirmCallBack;

        public Builder(Context context) {
            // A theme id of 0 lets Dialog fall back to the context's default dialog theme.
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setShareButtonStr(String shareButtonStr) {
            this.shareButtonStr = shareButtonStr;
            return this;
        }

        public Builder setShareTitleStr(String shareTitleStr) {
            this.shareTitleStr = shareTitleStr;
            return this;
        }

        public Builder setSharRuleTipsStr(String sharRuleTipsStr) {
            this.sharRuleTipsStr = sharRuleTipsStr;
            return this;
        }

        public Builder setShareIv(int shareIv) {
            this.shareIv = shareIv;
            return this;
        }

        public Builder setShareButtonBg(int shareButtonBg) {
            this.shareButtonBg = shareButtonBg;
            return this;
        }

        public Builder setConfirmCallBack(ConfirmStatus confirmCallBack) {
            this.confirmCallBack = confirmCallBack;
            return this;
        }

        public ShareDialog build() {
            // Every call to build makes a new dialog and stores it in shareDialog, which the click
            // listeners below read.
            shareDialog = new ShareDialog(context, themeResId);
            // Touching outside the dialog does not cancel it, but the back key still can, because
            // the dialog stays cancelable.
            shareDialog.setCanceledOnTouchOutside(false);
            // 设置标题
            if (!StringUtils.isEmpty(shareTitleStr)) {
                shareDialog.shareTitleTv.setText(shareTitleStr);
            }
            // 设置分享的loogo图片
            if (shareIv != -1) {
                shareDialog.shareIv.setImageResource(shareIv);
            }
            //奖励规则文案
            if (!StringUtils.isEmpty(sharRuleTipsStr)) {
                shareDialog.shareRuleTipsTv.setText(sharRuleTipsStr);
            }
            // 设置按钮文本
            if (!StringUtils.isEmpty(shareButtonStr)) {
                shareDialog.shareConfirmTv.setText(shareButtonStr);
            }
            // 设置按钮背景
            if (shareButtonBg != -1) {
                shareDialog.shareConfirmTv.setBackground(
                        shareDialog.getContext().getResources().getDrawable(shareButtonBg));
            }
            //关闭事件
            shareDialog.shareCloseRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The close area only dismisses; no callback method is called.
                    shareDialog.dismiss();
                }
            });
            //确认按钮
            shareDialog.shareConfirmTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before onConfirm runs, so the callback sees it
                    // already closed.
                    shareDialog.dismiss();
                    // Built without setConfirmCallBack, a confirm click only dismisses.
                    if (confirmCallBack != null) {
                        confirmCallBack.onConfirm();
                    }
                }
            });
            return shareDialog;
        }
    }
}
