/*
 * Validation rules for login and registration form fields, each returning true when the input
 * passes. The email and password checks can show a toast for the first rule that fails, and the
 * two-password check always does.
 */
package com.ft.login.utils

import android.text.TextUtils
import com.ft.login.R
import com.github.shadowsocks.utils.CommonUtil
import com.github.shadowsocks.utils.ToastUtils

object EditTextHelper {

    /**
     * A contact is accepted only as an email address, with no toast.
     */
    fun checkContact(contact: String): Boolean {
        return checkEmail(contact)
    }

    fun checkAccount(account: String): Boolean {
        // An account is either at least six digits and nothing else, such as "123456", or a valid
        // email.
        if(account.length >= 6 && CommonUtil.isOnlyNumber(account)){
            return true
        }
        return checkEmail(account)
    }

    fun checkInviteCode(inviteCode: String): Boolean {
        return inviteCode.length >= 6
    }

    fun checkVerifyCode(verifyCode: String): Boolean {
        // Exactly six digits: "012345" passes, while "12345" and "12345a" fail.
        return verifyCode.length == 6 && CommonUtil.isOnlyNumber(verifyCode)
    }

    /** 邮箱  */
    fun checkEmail(email: String, isShowErrorTip: Boolean = false): Boolean {
        if (TextUtils.isEmpty(email)) {
            return false
        }
        // The 50-character cap applies only when isShowErrorTip is true; otherwise a long address
        // goes straight to the isEmail check.
        if (isShowErrorTip && email.length > 50) {
            showToast(R.string.maximum_length)
            return false
        }
        if (!CommonUtil.isEmail(email)) {
            if (isShowErrorTip)
                showToast(R.string.error_email)
            return false
        }
        return true
    }

    /** 密码  */
    fun checkPassword(password: String, isShowErrorTip: Boolean = false): Boolean {
        if (password.length < 6) {
            if (isShowErrorTip)
                showToast(R.string.password_too_short)
            return false
        } else if (isShowErrorTip && password.length > 12) {
            showToast(R.string.password_composition)
            return false
        }
        return true
    }

    /** 验证两个密码 */
    fun verifyTwoPassword(password: String, confirmPassword: String): Boolean {
        // Unlike the other checks, a mismatch here always shows a toast.
        if (password != confirmPassword) {
            showToast(R.string.password_error)
            return false
        }
        return true
    }

    private fun showToast(messageId: Int) {
        ToastUtils.showShort(messageId)
    }

}
