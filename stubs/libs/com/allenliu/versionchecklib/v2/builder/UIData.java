// Stand-in for the version-check library (com.allenliu.versionchecklib): the data of one upgrade (download URL).
package com.allenliu.versionchecklib.v2.builder;

public class UIData {
    private String downloadUrl;

    private UIData() {
    }

    public static UIData create() {
        return new UIData();
    }

    public UIData setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
