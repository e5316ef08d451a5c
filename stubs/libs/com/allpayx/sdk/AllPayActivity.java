// Stand-in for the AllPay payment SDK's pay screen (com.allpayx.sdk): with no payment service it takes no
// payment and returns at once with result code 200 and pay_result {"state":"cancel"}.
package com.allpayx.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AllPayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AllPayEngine", "no payment service, order not paid: " + getIntent().getStringExtra(AllPayEngine.EXTRA_PAY_URL));
        JSONObject result = new JSONObject();
        try {
            result.put("state", "cancel");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Intent data = new Intent();
        data.putExtra(AllPayEngine.EXTRA_PAY_RESULT, result.toString());
        setResult(AllPayEngine.RESULT_CODE_PAY, data);
        finish();
    }
}
