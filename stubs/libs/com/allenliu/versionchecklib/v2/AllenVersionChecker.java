// Stand-in for the version-check library (com.allenliu.versionchecklib.v2.AllenVersionChecker): starts
// upgrade missions (dialog, then APK download) and cancels them.
package com.allenliu.versionchecklib.v2;

import android.content.Context;

import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;

import java.util.ArrayList;
import java.util.List;

public class AllenVersionChecker {
    private static final AllenVersionChecker INSTANCE = new AllenVersionChecker();

    private final List<DownloadBuilder> missions = new ArrayList<>();

    private AllenVersionChecker() {
    }

    public static AllenVersionChecker getInstance() {
        return INSTANCE;
    }

    /** A mission that skips any version request: it shows the upgrade dialog for the given data and downloads. */
    public DownloadBuilder downloadOnly(UIData uiData) {
        return new DownloadBuilder(uiData);
    }

    /** Stops every running mission: dialogs are closed and downloads are cancelled. */
    public void cancelAllMission(Context context) {
        List<DownloadBuilder> running;
        synchronized (missions) {
            running = new ArrayList<>(missions);
            missions.clear();
        }
        for (DownloadBuilder mission : running) {
            mission.cancel();
        }
    }

    /** Called by DownloadBuilder when a mission starts and when it ends. */
    public void register(DownloadBuilder mission, boolean running) {
        synchronized (missions) {
            if (running) {
                missions.add(mission);
            } else {
                missions.remove(mission);
            }
        }
    }
}
