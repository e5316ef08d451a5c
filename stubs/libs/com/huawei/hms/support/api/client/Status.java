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
}
