/*
 * Changes the account password, or sets one if the account has none. When ApiProxy reports that no
 * password is set, the old-password section is hidden and its flag is pre-set to true; otherwise a
 * watcher tracks that field. Watchers on each field record in Flags whether it holds at least six
 * characters, and submit is enabled only when all three flags are true. A click applies length and
 * match checks, disables the button and calls ApiProxy.resetPassword. Its listener re-enables the
 * button in every branch and, on success, shows a toast and finishes.
 */
package com.ft.login.activity.usercenter;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import com.ft.login.R;
import com.ft.login.api.ApiProxy;
import com.ft.login.base.BaseActivity;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.UserInfoBean;
import com.ft.login.view.AlphaButton;
import com.github.shadowsocks.utils.ToastUtils;
import com.google.android.material.textfield.TextInputEditText;

import org.jetbrains.annotations.NotNull;

/**
 * 重置密码
 */
public class ResetPasswordActivity extends BaseActivity {
    private final Flags flags = new Flags();
    private TextInputEditText oldPassword;
    private TextInputEditText newPassword;
    private TextInputEditText confirmPassword;
    private AlphaButton change_submit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_password;
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.password_setting));
        change_submit = findViewById(R.id.btn_submit);
        oldPassword = findViewById(R.id.old_password);
        newPassword = findViewById(R.id.new_password);
        confirmPassword = findViewById(R.id.confirm_new_password);
        change_submit.setOnClickListener(this);
        // Pre-setting the flag to true when no password exists lets isEnabled pass without the
        // hidden field, and no watcher is attached to it in that case.
        flags.oldpw = !ApiProxy.INSTANCE.isPasswordSet();
        View llPwd = findViewById(R.id.layout_old_password);
        if (flags.oldpw) { //隐藏原密码输入框
            llPwd.setVisibility(View.GONE);
        } else {
            llPwd.setVisibility(View.VISIBLE);
            oldPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Type 0 is the old password, 1 the new one and 2 the confirmation; see
                    // checkPassword.
                    ResetPasswordActivity.this.checkPassword(0, editable.toString());
                    change_submit.setEnabled(flags.isEnabled());
                }
            });
        }
        newPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ResetPasswordActivity.this.checkPassword(1, editable.toString());
                change_submit.setEnabled(flags.isEnabled());
            }
        });
        confirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ResetPasswordActivity.this.checkPassword(2, editable.toString());
                change_submit.setEnabled(flags.isEnabled());
            }
        });
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void mOnClick(View view) {
        if(view.getId() == R.id.btn_submit) {
            String oldPwd = oldPassword.getText().toString();
            String newPwd = newPassword.getText().toString();
            String confirmPwd = confirmPassword.getText().toString();
            hideKeyboardFrom(this, change_submit);
            // The password-set state is read from ApiProxy again at click time rather than from
            // flags.oldpw, which the watcher can change. With no password set, null is sent as the
            // old password.
            if(!ApiProxy.INSTANCE.isPasswordSet()) {
                oldPwd = null;
            } else if (oldPwd.trim().length() > 12) {
                ToastUtils.showShort(getString(R.string.password_composition), R.color.or4, getResources().getDrawable(R.drawable.button_white1_background));
                return;
            }
            if (newPwd.trim().length() > 12) {
                ToastUtils.showShort(getString(R.string.password_composition), R.color.or4, getResources().getDrawable(R.drawable.button_white1_background));
                return;
            }
            // Uses an exact, case-sensitive comparison. A mismatch shows the password_error toast,
            // and the button stays enabled.
            if(!newPwd.equals(confirmPwd)) {
                ToastUtils.showShort(getString(R.string.password_error), R.color.or4, getResources().getDrawable(R.drawable.button_white1_background));
                return;
            }
            change_submit.setEnabled(false);
            resetPassword(oldPwd, newPwd);
        }
    }

    private void resetPassword(String oldPwd, String newPwd) {
        // The API takes the new password before the old one.
        ApiProxy.INSTANCE.resetPassword(this, newPwd, oldPwd,
                new ApiProxy.RequestListener<BaseDataResponse<UserInfoBean>>() {
                    @Override
                    public void onSuccess(@NotNull BaseDataResponse<UserInfoBean> response) {
                        change_submit.setEnabled(true);
                        ToastUtils.showShort(getString(R.string.password_change_successfully));
                        finish();
                    }

                    @Override
                    public void onLoginRequired() {
                        change_submit.setEnabled(true);
                        SwitchAccountActivity.launchLogin(ResetPasswordActivity.this);
                    }

                    @Override
                    public void onFailed(int code, @NotNull String message) {
                        change_submit.setEnabled(true);
                        ToastUtils.showShort(message);
                    }
                });
    }

    /**
     * Sets the flag chosen by type to true only when pwd is non-empty and at least 6 characters
     * long; otherwise the flag is set to false. For example, "abc12" (5 characters) clears the
     * flag and "abc123" sets it. The length here is not trimmed, unlike the submit-time limit of
     * 12. An unknown type changes nothing.
     */
    private void checkPassword(int type, String pwd) {
        if(!TextUtils.isEmpty(pwd)) {
            if(pwd.length() >= 6) {
                if(type == 0) {
                    flags.oldpw = true;
                } else if(type == 1) {
                    flags.newpw = true;
                } else if (type == 2) {
                    flags.confpw = true;
                }
                return;
            }
        }
        if(type == 0) {
            flags.oldpw = false;
        } else if(type == 1) {
            flags.newpw = false;
        } else if (type == 2) {
            flags.confpw = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * All flags start false except oldpw, which onCreate may pre-set.
     */
    private static final class Flags {
        boolean oldpw;
        boolean newpw;
        boolean confpw;

        boolean isEnabled() {
            return oldpw && newpw && confpw;
        }
    }
}
