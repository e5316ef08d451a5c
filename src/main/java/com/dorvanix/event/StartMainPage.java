/*
 * Carries one boolean, closeAd, set through its only constructor.
 */
package com.dorvanix.event;

public class StartMainPage {
    public boolean closeAd;

    public StartMainPage(boolean closeAd) {
        this.closeAd = closeAd;
    }
}
