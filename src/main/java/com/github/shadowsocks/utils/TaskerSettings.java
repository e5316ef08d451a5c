package com.github.shadowsocks.utils;

import android.content.Intent;
import android.os.Bundle;

/**
 * Settings a Tasker (Locale plugin) action sends: the bundle under the plugin's extra holds
 * "server_id" (the node to switch to, -1 for none) and "switch_on" (start or stop the VPN).
 */
public class TaskerSettings {

    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    public static final String KEY_SERVER_ID = "server_id";
    public static final String KEY_SWITCH_ON = "switch_on";

    public int serverId;
    public boolean switchOn;

    private TaskerSettings(Bundle bundle) {
        serverId = bundle.getInt(KEY_SERVER_ID, -1);
        switchOn = bundle.getBoolean(KEY_SWITCH_ON, true);
    }

    public static TaskerSettings fromIntent(Intent intent) {
        Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
        return new TaskerSettings(bundle != null ? bundle : new Bundle());
    }
}
