/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.ft.login.dialog;

public class DialogManager {
}
