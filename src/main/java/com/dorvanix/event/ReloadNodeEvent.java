/*
 * A marker type with only a no-argument constructor and no state.
 */
package com.dorvanix.event;

/**
 * description  : 重置节点
 */
public class ReloadNodeEvent {
    public ReloadNodeEvent() {
    }
}
