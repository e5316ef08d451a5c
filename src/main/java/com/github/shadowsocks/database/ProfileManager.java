package com.github.shadowsocks.database;

import com.github.shadowsocks.ShadowsocksApplication;
import com.github.shadowsocks.utils.VayLog;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

/**
 * Node profiles in the database. A node saved more than once (the list, then a connect answer)
 * has several rows with its server_id; the newest row is the one looked up.
 */
public class ProfileManager {

    private static final String TAG = "ProfileManager";
    private final DBHelper dbHelper;

    public ProfileManager(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /** Stores the profile as a new row and returns it with its id. */
    public Profile createProfile(Profile profile) {
        profile.id = 0;
        try {
            dbHelper.profileDao.create(profile);
        } catch (SQLException e) {
            VayLog.e(TAG, "createProfile", e);
            ShadowsocksApplication.app.track(e);
        }
        return profile;
    }

    public Profile getProfileById(long id) {
        try {
            return dbHelper.profileDao.queryForId((int) id);
        } catch (SQLException e) {
            VayLog.e(TAG, "getProfileById", e);
            ShadowsocksApplication.app.track(e);
            return null;
        }
    }

    /** The newest profile of the node, or null. */
    public Profile getProfileByServerId(int serverId) {
        try {
            QueryBuilder<Profile, Integer> qb = dbHelper.profileDao.queryBuilder();
            qb.where().eq("server_id", new SelectArg(serverId));
            return qb.orderBy("id", false).queryForFirst();
        } catch (SQLException e) {
            VayLog.e(TAG, "getProfileByServerId", e);
            ShadowsocksApplication.app.track(e);
            return null;
        }
    }

    /**
     * The newest profile flagged default_server = 1; with none flagged, the first profile stored,
     * the same choice the node list makes.
     */
    public Profile getDefaultProfile() {
        try {
            QueryBuilder<Profile, Integer> qb = dbHelper.profileDao.queryBuilder();
            qb.where().eq("default_server", new SelectArg(1));
            Profile profile = qb.orderBy("id", false).queryForFirst();
            if (profile == null) {
                profile = dbHelper.profileDao.queryBuilder().orderBy("id", true).queryForFirst();
            }
            return profile;
        } catch (SQLException e) {
            VayLog.e(TAG, "getDefaultProfile", e);
            ShadowsocksApplication.app.track(e);
            return null;
        }
    }

    /** Deletes every profile. */
    public boolean delAllPro() {
        try {
            dbHelper.profileDao.deleteBuilder().delete();
            return true;
        } catch (SQLException e) {
            VayLog.e(TAG, "delAllPro", e);
            ShadowsocksApplication.app.track(e);
        }
        return false;
    }
}
