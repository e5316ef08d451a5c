/*
 * Opens the SQLite file through ORMLite, builds one DAO per table in the constructor, and creates
 * or rebuilds both tables from the entity classes when the platform's open helper calls onCreate
 * or onUpgrade. ProfileManager reads and writes through profileDao. Every SQLException here is
 * rethrown as IllegalStateException.
 */
package com.github.shadowsocks.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ft.login.bean.Account;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database (ORMLite): the node profiles and the signed-in account.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "profile.db";
    /**
     * Raising this number makes onUpgrade drop both tables, so every stored profile and account is
     * lost on that change.
     */
    private static final int DATABASE_VERSION = 1;

    public final Dao<Profile, Integer> profileDao;
    public final Dao<Account, Integer> accountDao;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        try {
            // A helper without its DAOs is unusable, so a failure is rethrown unchecked.
            profileDao = getDao(Profile.class);
            accountDao = getDao(Account.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Profile.class);
            TableUtils.createTable(connectionSource, Account.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tables are made anew on a version change. */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors, so a table that is already missing does not stop the
            // upgrade.
            TableUtils.dropTable(connectionSource, Profile.class, true);
            TableUtils.dropTable(connectionSource, Account.class, true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        // Recreates both tables empty; no old rows are carried over.
        onCreate(database, connectionSource);
    }
}
