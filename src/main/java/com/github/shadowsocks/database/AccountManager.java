/*
 * Keeps the signed-in user's account in a local ORMLite table and tells registered listeners when
 * one is saved. createAccount deletes every stored row and then saves the given account, or a
 * blank one. Token and single-field updates select rows by the user id that ApiProxy currently
 * reports, not by any account passed in. Each database method catches its failure, logs and
 * reports it, and returns false, null or the account as built instead of throwing.
 */
package com.github.shadowsocks.database;

import com.ft.login.api.ApiProxy;
import com.ft.login.bean.Account;
import com.github.shadowsocks.ShadowsocksApplication;
import com.github.shadowsocks.utils.VayLog;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AccountManager {

    private static final String TAG = "AccountManager";
    private final DBHelper dbHelper;

    /**
     * Listeners are kept in registration order without duplicates; 20 is only the initial
     * capacity.
     */
    private final List<AccountAddedListener> mAccountAddedListeners;

    public AccountManager(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
        mAccountAddedListeners = new ArrayList<>(20);
    }

    /**
     * 创建账号信息
     */
    public Account createAccount(final Account ac) {

        Account account;
        if (ac == null) {
            account = new Account();
        }else{
            account = ac;
        }

        // A passed account is changed in place, so the caller sees its id reset to 0.
        account.id = 0;

        try {
            //删除存储的所有帐号信息
            final List<Account> accounts = getCurrentAccountAll();
            if(accounts!=null && accounts.size()>0){
                for (int i=0;i<accounts.size();i++) {
                    delAccount(accounts.get(i));
                }
            }

            dbHelper.accountDao.createOrUpdate(account);

            // Listeners run only when the save did not throw; on failure the account is still
            // returned, unsaved.
            invokeAccountAdded(account);

        } catch (Exception e) {
            VayLog.e(TAG, "addAccount", e);
            ShadowsocksApplication.app.track(e);
        }
        return account;
    }

    /**
     * 删除帐号
     */
    public boolean delAccount(Account ac) {

        try {

            DeleteBuilder<Account, Integer> deleteBuilder = dbHelper.accountDao.deleteBuilder();
            // Every row with this user_id is removed, and true comes back even when none matched.
            deleteBuilder.where().eq("user_id", ac.getUser_id());
            deleteBuilder.delete();

            return true;

        } catch (Exception e) {
            VayLog.e(TAG, "delAccount", e);
            ShadowsocksApplication.app.track(e);
        }
        return false;
    }

    /**
     * 更新用户Token
     */
    public boolean updateAccountToken(String token) {

        try {

            UpdateBuilder<Account, Integer> ub = dbHelper.accountDao.updateBuilder();
            // True means the statement ran, even if no row had the current user id.
            ub.updateColumnValue("access_token",token).where().eq("user_id",ApiProxy.INSTANCE.getUserId());
            ub.update();
            return true;

        } catch (Exception e) {
            VayLog.e(TAG, "updateAccount", e);
            ShadowsocksApplication.app.track(e);
        }
        return false;
    }

    /**
     * 更新用户信息
     */
    public boolean updateAccount(String accountKey, String accountValue) {

        try {

            UpdateBuilder<Account, Integer> ub = dbHelper.accountDao.updateBuilder();
            // accountKey is used directly as a column name, so an unknown column makes the update
            // throw and the method return false.
            ub.updateColumnValue(accountKey, accountValue).where().eq("user_id", ApiProxy.INSTANCE.getUserId());
            ub.update();
            return true;

        } catch (Exception e) {
            VayLog.e(TAG, "updateAccount", e);
            ShadowsocksApplication.app.track(e);
        }
        return false;
    }

    /**
     * 更新用户信息
     */
    public boolean updateAccount(Account account) {

        try {
            // ORMLite picks the row to update by the account's id field.
            dbHelper.accountDao.update(account);
            return true;
        } catch (Exception e) {
            VayLog.e(TAG, "updateAccount", e);
            ShadowsocksApplication.app.track(e);
        }
        return false;
    }

    /**
     * 获取当前帐号
     */
    public List<Account> getCurrentAccountAll() {

        try {
            QueryBuilder<Account, Integer> qb = dbHelper.accountDao.queryBuilder();
            // Returns all rows unfiltered; callers must handle null on SQLException.
            return qb.query();
        } catch (SQLException e) {
            VayLog.e(TAG, "getCurrentAccountAll", e);
            ShadowsocksApplication.app.track(e);
            return null;
        }
    }

    public void addAccountAddedListener(final AccountAddedListener listener) {
        if (mAccountAddedListeners == null) {
            return;
        }
        // A listener already present, by equals, is not added again.
        if (!mAccountAddedListeners.contains(listener)) {
            mAccountAddedListeners.add(listener);
        }
    }

    private void invokeAccountAdded(Account account) {
        if (mAccountAddedListeners == null || mAccountAddedListeners.isEmpty()) {
            return;
        }
        // 通知所有的监听器
        for (AccountAddedListener l : mAccountAddedListeners) {
            // Null entries are skipped; listeners are called on the saving thread, in order.
            if (l != null) {
                l.onAccountAdded(account);
            }
        }
    }

    public interface AccountAddedListener {
        void onAccountAdded(final Account account);

    }
}
