/*
 * Holds app-wide managers, each built on its own DBHelper when the object is first accessed.
 * cleanManagers deletes stored accounts one at a time and then all profiles. It leaves the
 * subscription manager's data as it is.
 */
package com.github.shadowsocks.database

import com.ft.login.bean.Account
import com.github.shadowsocks.ShadowsocksApplication

object DatabaseManager {

    var profileManager = ProfileManager(DBHelper(ShadowsocksApplication.getContext()))
    var ssrsubManager = SSRSubManager(DBHelper(ShadowsocksApplication.getContext()))

    var accountManager = AccountManager(DBHelper(ShadowsocksApplication.getContext()))

    fun cleanManagers() {
        val accounts: List<Account> = accountManager.currentAccountAll
        if (accounts!= null &&accounts.size>0) {
            for (index in accounts.indices) {
                accountManager.delAccount(accounts[index])
            }
        }

        profileManager.delAllPro()
    }
}
