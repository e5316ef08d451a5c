/*
 * Carries a node name string, set through its only constructor, as given.
 */
package com.dorvanix.event;

public class SwitchNodeEvent {
    public String nodeName;

    public SwitchNodeEvent(String nodeName) {
        this.nodeName = nodeName;
    }
}
