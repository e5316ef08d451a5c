// Stand-in for Huawei HMS Ads (com.huawei.hms.ads.AdParam): an ad request's parameters, built by AdParam.Builder.
package com.huawei.hms.ads;

public class AdParam {
    private AdParam() {
    }

    public static class Builder {
        public AdParam build() {
            return new AdParam();
        }
    }
}
