/*
 * Holds one user's account profile as a mutable record, where every field is nullable and defaults
 * to null, so an instance can be built from any subset of values; timestamps such as created_at
 * stay as unparsed strings.
 */
package com.ft.login.bean

/**
 * As a data class, equals, hashCode and copy cover all of these var fields, so changing any field
 * after the instance is stored in a hash-based set or map key changes its hash.
 */
data class UserInfoBean(
    var can_sign: Boolean? = null,
    var created_at: String? = null,
    var digital_id: Long? = null,
    var email: String? = null,
    var expired_at: String? = null,
    var faq_url: String? = null,
    var has_sign: Boolean? = null,
    var id: Long? = null,
    var invite_code: String? = null,
    var invite_num: Int? = null,
    var inviter: String? = null,
    var inviter_id: Long? = null,
    var level: Int? = null,
    var live_duration: Long? = null,
    var pay_times: Int? = null,
    var pwd_set: Boolean? = null,
    var setmeal_expired_at: String? = null,
    var setmeal_type: Int? = null,
    var share_inviter: String? = null,
    var share_url: String? = null,
    var telegram_url: String? = null,
    var try_begin_at: String? = null,
    var vip_duration: Int? = null,
    var welfare_net: String? = null,
) : Updatable<UserInfoBean>
