// Stand-in for the AllPay payment SDK (com.allpayx.sdk.AllPayEngine). No payment service stands behind it:
// pay() opens AllPayActivity for result (request code 100), which answers "cancel" without paying.
package com.allpayx.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class AllPayEngine {
    /** Request code the pay screen's result comes back under in the caller's onActivityResult. */
    static final int REQUEST_CODE_PAY = 100;
    /** Result code of a finished pay screen; the result JSON is in the extra EXTRA_PAY_RESULT. */
    static final int RESULT_CODE_PAY = 200;
    static final String EXTRA_PAY_RESULT = "pay_result";
    static final String EXTRA_PAY_URL = "pay_url";

    /** The boolean option the app passes is not used by this stand-in. */
    public static void pay(Activity activity, String payUrl, boolean option) {
        Log.i("AllPayEngine", "pay " + payUrl);
        Intent intent = new Intent(activity, AllPayActivity.class);
        intent.putExtra(EXTRA_PAY_URL, payUrl);
        activity.startActivityForResult(intent, REQUEST_CODE_PAY);
    }
}
