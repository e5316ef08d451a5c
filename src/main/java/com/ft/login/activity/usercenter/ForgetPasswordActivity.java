/*
 * Resets a forgotten password through a verification code sent to the account email. Three
 * watchers record in Flags whether the email, new password and code each pass EditTextHelper
 * checks. After every edit, submit is enabled only when all three pass, and a valid email also
 * unlocks the get-code button. Tapping get-code calls ApiProxy.forgotPassword; on success a
 * 60-second countdown relabels that button every second and re-enables it at the end. Submit
 * checks the password pair, disables itself and calls resetPasswordByEmail, which finishes the
 * screen on success. onDestroy cancels the countdown.
 */
package com.ft.login.activity.usercenter;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ft.login.R;
import com.ft.login.api.ApiProxy;
import com.ft.login.base.BaseActivity;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.BaseJsonResponse;
import com.ft.login.bean.UserInfoBean;
import com.ft.login.utils.EditTextHelper;
import com.ft.login.view.AlphaButton;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.ToastUtils;
import com.google.android.material.textfield.TextInputEditText;

import org.jetbrains.annotations.NotNull;

/**
 * 重置密码
 */
public class ForgetPasswordActivity extends BaseActivity {
    /**
     * Shared validity state, written by the check methods and read by every watcher to decide
     * whether submit is enabled.
     */
    private final Flags flags = new Flags();

    private EditText emailET;
    private EditText verifyCodeET;
    private TextInputEditText newPassword;
    private TextInputEditText confirmPassword;
    private AlphaButton change_submit;
    /**
     * Created lazily by getTimer and reused for every send; onDestroy cancels it and sets it to
     * null.
     */
    private CountDownTimer countDownTimer;
    /**
     * True from the start of a resend countdown until its onFinish.
     */
    private boolean counting = false;
    private TextView verifyCodeBtn;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops any pending onTick or onFinish callbacks, so they cannot update views
        // of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.forget_password_title));
        change_submit = findViewById(R.id.btn_submit);
        emailET = findViewById(R.id.et_account);
        verifyCodeET = findViewById(R.id.et_verify_code);
        verifyCodeBtn = findViewById(R.id.btn_get_verify_code);
        newPassword = findViewById(R.id.et_password);
        confirmPassword = findViewById(R.id.confirm_password);
        change_submit.setOnClickListener(this);
        emailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ForgetPasswordActivity.this.checkEmail(editable.toString());
                // Recomputed after each email edit. The confirmation field has no watcher, so its
                // text never affects whether submit is enabled.
                change_submit.setEnabled(flags.isEnabled());
            }
        });
        newPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ForgetPasswordActivity.this.checkPassword(editable.toString());
                change_submit.setEnabled(flags.isEnabled());
            }
        });
        verifyCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ForgetPasswordActivity.this.checkVerifyCode(editable.toString());
                change_submit.setEnabled(flags.isEnabled());
            }
        });
        verifyCodeBtn.setOnClickListener(this);
        // The get-code button starts disabled and becomes usable only once checkEmail sees a valid
        // address.
        setVerifyCodeEnable(false);
    }

    private void setVerifyCodeEnable(boolean enable) {
        // A disabled button is also dimmed to 70% opacity so its state is visible.
        verifyCodeBtn.setAlpha(enable ? 1.0f : 0.7f);
        verifyCodeBtn.setEnabled(enable);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget_password;
    }

    private CountDownTimer getTimer() {
        if (countDownTimer == null) {
            // Counts down 60,000 ms, ticking every 1,000 ms.
            countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    LogUtil.e("cc_test", "counting down, " + millisUntilFinished);
                    if (verifyCodeBtn != null) {
                        verifyCodeBtn.setTextColor(getResources().getColor(R.color.color_999));
                        // The remaining milliseconds are integer-divided, so 45800 shows "45s "
                        // followed by the resend text.
                        verifyCodeBtn.setText(millisUntilFinished / 1000 + "s " + getString(R.string.resend_code));
                    }
                }

                @Override
                public void onFinish() {
                    if (verifyCodeBtn != null) {
                        verifyCodeBtn.setTextColor(getResources().getColor(R.color.blue_ver_code_text));
                        verifyCodeBtn.setText(getString(R.string.get_code));
                        // Only here, at the end of a countdown, does the timer make the get-code
                        // button tappable again.
                        setVerifyCodeEnable(true);
                    }
                    counting = false;
                    cancel();
                }
            };
        }
        return countDownTimer;
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void mOnClick(View view) {
        int id = view.getId();
        // The get-code and submit buttons share this handler and are told apart by view id.
        if (id == R.id.btn_get_verify_code) {
            onClickSendVerifyCode();
        } else if (id == R.id.btn_submit) {
            onClickSubmit();
        }
    }

    private void onClickSubmit() {
        String email = emailET.getText().toString();
        String code = verifyCodeET.getText().toString();
        String newPwd = newPassword.getText().toString();
        String confirmPwd = confirmPassword.getText().toString();
        hideKeyboardFrom(this, change_submit);
        // Only the password pair is validated here; the email and code are relied on from the
        // watchers that enabled the button. A failed check returns with the button still enabled.
        if (!EditTextHelper.INSTANCE.checkPassword(newPwd, true)) {
            return;
        }
        if (!EditTextHelper.INSTANCE.verifyTwoPassword(newPwd, confirmPwd)) {
            return;
        }
        // Disabled for the duration of the request. The failure and login-required branches
        // re-enable it.
        change_submit.setEnabled(false);
        forgetPassword(email, code, newPwd);
    }

    private void onClickSendVerifyCode() {
        // Disabled first so a second tap cannot start another request while one is pending.
        verifyCodeBtn.setEnabled(false);
        String email = emailET.getText().toString();
        boolean hasEmail = EditTextHelper.INSTANCE.checkEmail(email, true);
        if (hasEmail) {
            //获取验证码的
            ApiProxy.INSTANCE.forgotPassword(this, email, new ApiProxy.RequestListener<BaseJsonResponse>() {

                @Override
                public void onSuccess(@NotNull BaseJsonResponse response) {
                    // The countdown starts only after the server accepts the request. The button
                    // stays disabled until onFinish re-enables it.
                    counting = true;
                    getTimer().start();
                }

                @Override
                public void onLoginRequired() {
                    verifyCodeBtn.setEnabled(true);
                    SwitchAccountActivity.launchLogin(ForgetPasswordActivity.this);
                }

                @Override
                public void onFailed(int code, @NotNull String message) {
                    verifyCodeBtn.setEnabled(true);
                    ToastUtils.showShort(message);
                }
            });
        }
    }

    private void forgetPassword(String email, String code, String newPwd) {
        LogUtil.e("cc_test",
                "email:" + email);
        // Arguments go in the order email, verification code, new password.
        ApiProxy.INSTANCE.resetPasswordByEmail(this, email, code, newPwd,
                new ApiProxy.RequestListener<BaseDataResponse<UserInfoBean>>() {
                    @Override
                    public void onSuccess(@NotNull BaseDataResponse<UserInfoBean> response) {
                        finish();
                    }

                    @Override
                    public void onLoginRequired() {
                        change_submit.setEnabled(true);
                        SwitchAccountActivity.launchLogin(ForgetPasswordActivity.this);
                    }

                    @Override
                    public void onFailed(int code, @NotNull String message) {
                        change_submit.setEnabled(true);
                        ToastUtils.showShort(message);
                    }
                });
    }

    private void checkEmail(String email) {
        // Besides recording the flag, the email check directly drives the get-code button's
        // enabled state and opacity, except during a countdown, which keeps it disabled.
        flags.hasEmail = EditTextHelper.INSTANCE.checkEmail(email, false);
        if (!counting) {
            setVerifyCodeEnable(flags.hasEmail);
        }
    }

    private void checkPassword(String pwd) {
        // Uses the non-strict check (false), the same mode as the live email check.
        flags.hasPassword = EditTextHelper.INSTANCE.checkPassword(pwd, false);
    }

    private void checkVerifyCode(String code) {
        flags.hasVerifyCode = EditTextHelper.INSTANCE.checkVerifyCode(code);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Holds one boolean per watched field. All start false, so submit stays disabled until each
     * field has been edited into a valid state.
     */
    private static final class Flags {
        boolean hasEmail;
        boolean hasPassword;
        boolean hasVerifyCode;

        boolean isEnabled() {
            return hasEmail && hasVerifyCode && hasPassword;
        }
    }
}
