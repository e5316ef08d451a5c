/*
 * Carries a protocol type code matching VpnConnectedManager.ProtocolType; the int constructor
 * replaces the SSR default without checking the value.
 */
package com.dorvanix.event;

import com.dorvanix.vpnconnection.VpnConnectedManager;

public class ProtocolTypeEvent {
    /**
     * Defaults to ProtocolType.SSR of VpnConnectedManager.
     */
    public int protocolType = VpnConnectedManager.ProtocolType.SSR;

    public ProtocolTypeEvent() {
    }

    public ProtocolTypeEvent(int protocolType) {
        this.protocolType = protocolType;
    }
}
