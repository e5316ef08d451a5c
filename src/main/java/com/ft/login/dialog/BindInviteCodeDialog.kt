/*
 * Collects an optional email and, when no inviter is recorded, an optional invite code, then binds
 * them through ApiProxy before closing. Text watchers re-check each field on every edit and store
 * the result in a shared Flags object. The submit button is enabled only while each field is
 * either empty or valid. With an email, submit sends the bind request and keeps the dialog open on
 * failure; without one, it records that the prompt was shown and closes. Back press and outside
 * touches cannot cancel the dialog.
 */
package com.ft.login.dialog

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ft.login.R
import com.ft.login.activity.helper.ConfigsHelper
import com.ft.login.activity.usercenter.SwitchAccountActivity
import com.ft.login.api.ApiProxy
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.UserInfoBean
import com.ft.login.utils.EditTextHelper
import com.ft.login.view.AlphaButton
import com.github.shadowsocks.utils.SharedPreferencesUtils
import com.github.shadowsocks.utils.ToastUtils
import kotlin.jvm.JvmOverloads

class BindInviteCodeDialog @JvmOverloads constructor(val activity: Activity) :
    BaseDialog(activity) {

    private lateinit var emailET: EditText
    private lateinit var inviteCodeET: EditText
    private lateinit var inviteCodeLayout: LinearLayout
    private lateinit var inviteCodeTipTV: TextView
    private lateinit var submitBtn: AlphaButton
    private val flags = Flags()


    /**
     * This must follow the flags declaration, because initViews can call setText on the invite
     * field, which fires the watcher that reads flags.
     */
    init {
        loadView()
        setCancelable(false)
    }

    override val layoutId: Int
        get() = R.layout.layout_bind_email

    override fun initViews(view: View) {
        emailET = view.findViewById(R.id.et_email)
        inviteCodeET = view.findViewById(R.id.et_invite_code)
        inviteCodeTipTV = view.findViewById(R.id.tv_invite_tip)
        // The button is assigned before the invite watcher is attached, because prefilling that
        // field below fires the watcher, and the watcher sets the state of this lateinit button.
        submitBtn = view.findViewById(R.id.btn_submit)
        submitBtn.setOnClickListener { onSubmitBtnClicked() }
        inviteCodeLayout = view.findViewById(R.id.layout_invite_code)
        // When ApiProxy.inviter is non-empty, the code section is hidden and no watcher or prefill
        // is set up, so hasInviteCode stays true.
        if (ApiProxy.inviter.isNotEmpty()) {
            inviteCodeLayout.visibility = View.GONE
        } else {
            inviteCodeLayout.visibility = View.VISIBLE
            inviteCodeET.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int,
                    after: Int) {
                }

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int,
                    count: Int) {
                }

                override fun afterTextChanged(editable: Editable) {
                    checkInviteCode(editable.toString())
                    submitBtn.isEnabled = flags.isEnabled
                }
            })
            val inviteTip = ConfigsHelper.getInviteCodeTip()
            if (inviteTip.isEmpty()) {
                inviteCodeTipTV.visibility = View.GONE
            } else {
                inviteCodeTipTV.visibility = View.VISIBLE
                inviteCodeTipTV.text = inviteTip
            }
            val invite = ApiProxy.shareInvite
            if (invite.isNotEmpty()) {
                // The value is prefilled from ApiProxy.shareInvite; the watcher attached above
                // runs on this setText and validates it.
                inviteCodeET.setText(invite)
            }
        }
        emailET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int,
                after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int,
                count: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
                checkEmail(editable.toString())
                submitBtn.isEnabled = flags.isEnabled
            }
        })
    }

    private fun checkEmail(email: String) {
        // An empty email counts as valid, because submitting without one simply closes the dialog.
        flags.hasEmail = email.isEmpty() || EditTextHelper.checkEmail(email, false)
    }

    private fun checkInviteCode(inviteCode: String) {
        flags.hasInviteCode =
            inviteCode.isEmpty() || EditTextHelper.checkInviteCode(inviteCode)
    }

    private fun onSubmitBtnClicked() {
        submitBtn.isEnabled = false
        val email = emailET.text.toString()
        val inviteCode = inviteCodeET.text.toString()
        // Length is checked only at submit time and not in the watcher, so an over-long email
        // shows a toast instead of sending.
        if (email.length > 50) {
            ToastUtils.showShort(R.string.maximum_length)
            return
        }
        if (email.isNotEmpty()) {
            // The invite code is sent as typed, even if empty; the button stays disabled until
            // onFailed or onLoginRequired re-enables it, or until success closes the dialog.
            ApiProxy.bindEmail(activity, email, null, inviteCode,
                object : ApiProxy.RequestListener<BaseDataResponse<UserInfoBean>> {
                    override fun onSuccess(data: BaseDataResponse<UserInfoBean>) {
                        SharedPreferencesUtils.getInstance().setHasShownBindDialogAtVipSetPage(true)
                        dismiss()
                    }

                    override fun onFailed(code: Int, msg: String) {
                        submitBtn.isEnabled = true
                        ToastUtils.showShort(msg)
                    }

                    override fun onLoginRequired() {
                        submitBtn.isEnabled = true
                        SwitchAccountActivity.launchLogin(activity)
                    }
                })
        } else {
            // Without an email nothing is sent, not even a filled-in invite code; the prompt is
            // marked as shown and the dialog closes.
            SharedPreferencesUtils.getInstance().setHasShownBindDialogAtVipSetPage(true)
            dismiss()
        }

    }

    /**
     * Both flags start true because empty fields pass validation; a flag changes only when its
     * field's watcher runs.
     */
    private class Flags {
        var hasEmail = true
        var hasInviteCode = true

        val isEnabled: Boolean
            get() = hasEmail && hasInviteCode
    }
}
