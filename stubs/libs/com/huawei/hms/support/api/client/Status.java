// Stand-in for Huawei HMS Core (com.huawei.hms.support.api.client.Status): the status an HMS call ended with.
package com.huawei.hms.support.api.client;

public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** HMS Core's own resolution screens are not here, so no status carries one. */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(android.app.Activity activity, int requestCode) {
        throw new IllegalStateException("no resolution for status " + statusCode);
    }
}
