// Stand-in for the version-check library (com.allenliu.versionchecklib): callbacks of an APK download,
// called on the main thread.
package com.allenliu.versionchecklib.callback;

import java.io.File;

public interface APKDownloadListener {
    void onDownloading(int progress);

    void onDownloadSuccess(File file);

    void onDownloadFail();
}
