/*
 * Shows the account's inviter code, or lets the user enter one if none is bound. When
 * ApiProxy.getInviter() is empty, the edit field, an optional tip and the submit button are shown,
 * and a watcher enables submit only for codes that EditTextHelper.checkInviteCode accepts.
 * Otherwise the bound code is shown read-only and no click listener is registered. Submit disables
 * the button and calls ApiProxy.bindInviterCode. Its listener finishes the activity on success and
 * re-enables the button on failure or when a login is required.
 */
package com.ft.login.activity.usercenter;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ft.login.R;
import com.ft.login.activity.helper.ConfigsHelper;
import com.ft.login.api.ApiProxy;
import com.ft.login.base.BaseActivity;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.UserInfoBean;
import com.ft.login.utils.EditTextHelper;
import com.ft.login.view.AlphaButton;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.ToastUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 绑定邀请码
 */
public class BindInviteCodeActivity extends BaseActivity {
    private EditText inviteCodeET;
    private TextView inviteCodeTV;
    private TextView inviteCodeTipTV;
    private AlphaButton change_submit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_invite_code;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.bind_invite_code));
        change_submit = findViewById(R.id.btn_submit);
        inviteCodeET = findViewById(R.id.et_invite_code);
        inviteCodeTV = findViewById(R.id.tv_invite_code);
        inviteCodeTipTV = findViewById(R.id.tv_invite_tip);
        String inviteCode = ApiProxy.INSTANCE.getInviter();
        // An empty inviter string selects edit mode. The else branch never registers the click
        // listener, so mOnClick cannot run in read-only mode.
        if(inviteCode.isEmpty()) {
            change_submit.setOnClickListener(this);
            inviteCodeET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    BindInviteCodeActivity.this.checkInviteCode(editable.toString());
                }
            });
            change_submit.setVisibility(View.VISIBLE);
            inviteCodeET.setVisibility(View.VISIBLE);
            inviteCodeTV.setVisibility(View.GONE);
            // The tip's visibility set here is immediately replaced by the check below, which
            // hides the tip when ConfigsHelper returns an empty string.
            inviteCodeTipTV.setVisibility(View.VISIBLE);

            String tip = ConfigsHelper.INSTANCE.getInviteCodeTip();
            if (tip.isEmpty()) {
                inviteCodeTipTV.setVisibility(View.GONE);
            } else {
                inviteCodeTipTV.setVisibility(View.VISIBLE);
                inviteCodeTipTV.setText(tip);
            }

            // The code is prefilled after the watcher is attached, so setText fires
            // afterTextChanged. The button therefore starts enabled only if the shared code passes
            // checkInviteCode.
            String shareInvite = ApiProxy.INSTANCE.getShareInvite();
            if (!shareInvite.isEmpty()) {
                inviteCodeET.setText(shareInvite);
            }
        } else {
            change_submit.setVisibility(View.GONE);
            inviteCodeET.setVisibility(View.GONE);

            inviteCodeTV.setVisibility(View.VISIBLE);
            // Read-only mode: the bound code is displayed as plain text and cannot be changed from
            // this screen.
            inviteCodeTV.setText(inviteCode);

            inviteCodeTipTV.setVisibility(View.GONE);

        }
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void mOnClick(View view) {
        if (view.getId() == R.id.btn_submit) {
            String inviteCode = inviteCodeET.getText().toString();
            hideKeyboardFrom(this, change_submit);
            // No validation runs at click time; the button can only be enabled while the watcher
            // has accepted the current text.
            change_submit.setEnabled(false);
            bindInviteCode(inviteCode);
        }
    }

    private void bindInviteCode(String inviteCode) {
        LogUtil.e("cc_test",
                "invite code:" + inviteCode);
        // On success the activity finishes without re-enabling the button. Both other branches
        // re-enable it so the user can retry.
        ApiProxy.INSTANCE.bindInviterCode(this, inviteCode,
                new ApiProxy.RequestListener<BaseDataResponse<UserInfoBean>>() {
                    @Override
                    public void onFailed(int code, @NotNull String message) {
                        ToastUtils.showShort(message);
                        change_submit.setEnabled(true);
                    }

                    @Override
                    public void onLoginRequired() {
                        SwitchAccountActivity.launchLogin(BindInviteCodeActivity.this);
                        change_submit.setEnabled(true);
                    }

                    @Override
                    public void onSuccess(@NotNull BaseDataResponse<UserInfoBean> response) {
                        finish();
                    }
                });
    }

    /**
     * The button's enabled state mirrors whether the current text is a valid invite code; empty or
     * invalid text disables it.
     */
    private void checkInviteCode(String inviteCode) {
        boolean hasCode = EditTextHelper.INSTANCE.checkInviteCode(inviteCode);
        change_submit.setEnabled(hasCode);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
