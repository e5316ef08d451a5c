/*
 * Holds one public integer ad type, set by the constructor.
 */
package com.dorvanix.event;

public class AdEvent {
    public int adType;

    public AdEvent(int adType) {
        this.adType = adType;
    }
}
