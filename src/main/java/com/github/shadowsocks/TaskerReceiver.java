/*
 * Applies an automation intent: reads TaskerSettings from it, switches NodeManager to the given
 * server and refreshes its server id, then starts or stops the service according to the switch
 * flag.
 */
package com.github.shadowsocks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ft.login.activity.helper.NodeManager;
import com.github.shadowsocks.utils.TaskerSettings;
import com.github.shadowsocks.utils.Utils;

public class TaskerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        TaskerSettings settings = TaskerSettings.fromIntent(intent);
        // The profile switch happens whether the flag is on or off.
        NodeManager.INSTANCE.switchProfile(settings.serverId);
        NodeManager.INSTANCE.updateServerId();

        if (settings.switchOn) {
            Utils.startSsService(context);
        } else {
            Utils.stopSsService(context);
        }
    }
}
