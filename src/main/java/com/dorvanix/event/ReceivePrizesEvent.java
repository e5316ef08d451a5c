/*
 * Bundles an exchange code, a source number and two flags; each constructor fills a different
 * subset and leaves the rest at Java defaults.
 */
package com.dorvanix.event;

public class ReceivePrizesEvent {
    public String  mExchangeCode;
    public boolean showLoginDialogFlag;
    public boolean accountFlag;
    /**
     * Stays 1 unless the three-argument constructor sets it.
     */
    public int     mSource = 1;

    public ReceivePrizesEvent() {
    }

    public ReceivePrizesEvent(String exchangeCode, int source, boolean showLoginDialogFlag) {
        this.mExchangeCode = exchangeCode;
        this.mSource = source;
        this.showLoginDialogFlag = showLoginDialogFlag;
    }

    /**
     * Leaves mExchangeCode null and mSource at 1.
     */
    public ReceivePrizesEvent(boolean showLoginDialogFlag, boolean accountFlag) {
        this.showLoginDialogFlag = showLoginDialogFlag;
        this.accountFlag = accountFlag;
    }

    @Override
    public String toString() {
        // Builds a debug string from all four fields; a null exchange code prints as null inside
        // the quotes.
        return "ReceivePrizesEvent{" +
                "mExchangeCode='" + mExchangeCode + '\'' +
                ", showLoginDialogFlag=" + showLoginDialogFlag +
                ", accountFlag=" + accountFlag +
                ", mSource=" + mSource +
                ", accountFlag=" + accountFlag +
                '}';
    }
}
