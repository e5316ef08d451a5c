// Stand-in for the version-check library (com.allenliu.versionchecklib): the user turned the upgrade down.
package com.allenliu.versionchecklib.v2.callback;

public interface OnCancelListener {
    void onCancel();
}
