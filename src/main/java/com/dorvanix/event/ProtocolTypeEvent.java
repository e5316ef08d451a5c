package com.dorvanix.event;

public class ProtocolTypeEvent {
    /**
     * Defaults to 1, which matches ProtocolType.SSR in VpnConnectedManager.
     */
    public int protoclType = 1;

    public ProtocolTypeEvent() {
    }

    public ProtocolTypeEvent(int protocolType) {
        this.protoclType = protocolType;
    }
}
