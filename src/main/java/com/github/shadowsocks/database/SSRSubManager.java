package com.github.shadowsocks.database;

/**
 * Manager of SSR subscriptions. The app only creates it (DatabaseManager); it keeps no rows yet.
 */
public class SSRSubManager {

    private final DBHelper dbHelper;

    public SSRSubManager(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }
}
