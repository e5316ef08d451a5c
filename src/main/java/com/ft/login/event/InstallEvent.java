/*
 * Declares an empty public class whose instances carry no fields or data.
 */
package com.ft.login.event;

public class InstallEvent {
}
