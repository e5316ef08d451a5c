package com.ft.login.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Plain dialog with a given theme; PromptDialog sets its content and buttons.
 */
public class CustomBaseDialog extends Dialog {

    public CustomBaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
