/*
 * Four display states for a button, from unknown through start and connecting to connected.
 */
package com.ft.login.view

enum class ButtonState {
    unknown,
    start,
    connecting, // Connecting
    connected
}
