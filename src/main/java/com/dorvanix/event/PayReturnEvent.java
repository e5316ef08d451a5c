/*
 * A marker type with no fields; an instance carries no data.
 */
package com.dorvanix.event;

public class PayReturnEvent {
    public PayReturnEvent() {
    }
}
