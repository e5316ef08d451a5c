package com.ft.login.hwcommon;

import android.app.Activity;
import android.util.Log;

import com.huawei.hms.support.api.client.Status;

/**
 * Starts the screen that HMS offers to resolve a failed IAP call; the result comes back to the
 * activity's onActivityResult under requestCode.
 */
public class IapRequestHelper {
    public static void startResolutionForResult(Activity activity, Status status, int requestCode) {
        if (status == null || !status.hasResolution()) {
            Log.e("IapRequestHelper", "status has no resolution");
            return;
        }
        status.startResolutionForResult(activity, requestCode);
    }
}
