/*
 * Polls the server every five seconds for the payment state of the order named by the "listid"
 * extra while the H5Activity page is shown, and turns the answer into one of two prebuilt prompt
 * dialogs. onCreate reads the pay type and order id and picks the dialog icon, then init builds
 * both dialogs and starts the timer. getOrder is the only path to the network, and it stops asking
 * once a dialog is up. Confirming success opens Shadowsocks and failure just closes the page; the
 * timer is cancelled on success or in onDestroy.
 */
package com.ft.login.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.ft.login.R;
import com.ft.login.activity.usercenter.SwitchAccountActivity;
import com.ft.login.api.ApiProxy;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.PayOrderData;
import com.ft.login.view.PromptDialog;
import com.github.shadowsocks.utils.StringUtils;
import com.github.shadowsocks.utils.ToastUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class CashierPayActivity extends H5Activity {

    /**
     * payType only selects the dialog icon; listid is the order id that getOrder sends, and when
     * it is null or empty every poll does nothing.
     */
    private String payType, listid;
    private Timer pollTimer;
    /**
     * Stays null for any pay type other than "ylpay" or "jdpay", and both dialogs are then built
     * with a null icon.
     */
    private Drawable resource;//返回首页Dialog里支付方式图标
    private Dialog successDialog, failDialog;

    @Override
    protected int getPageId() {
        return 104;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            payType = getIntent().getStringExtra("type");
            listid = getIntent().getStringExtra("listid");
            if (!StringUtils.isEmpty(payType)) {
                if (payType.equals("ylpay")) {
                    resource = getResources().getDrawable(R.mipmap.yl_icon);
                } else if (payType.equals("jdpay")) {
                    resource = getResources().getDrawable(R.mipmap.jd_icon);
                }
            }
        }
        // init must run after resource is set, because both dialogs take the icon when they are
        // built.
        init();
    }

    private void init() {
        //支付成功(返回Dialog)
        successDialog = PromptDialog.promptPayConfirmDialog(this,
                resource,
                false,
                getString(R.string.pay_success),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming success opens Shadowsocks and finishes this page, so going
                        // back does not land on the cashier again.
                        Intent intent = new Intent(CashierPayActivity.this, Shadowsocks.class);
                        startActivity(intent);
                        finish();
                    }
                });
        //支付失败(返回Dialog)
        failDialog = PromptDialog.promptPayConfirmDialog(this,
                resource,
                false,
                getString(R.string.order_invalidation),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        // Daemon timer thread; the first run fires at once because the start Date is now, then
        // repeats every 5000 ms on the timer thread, not the UI thread.
        pollTimer = new Timer(true);
        //定时任务：5秒
        pollTimer.schedule(new TimerTask() {
            public void run() {
                // A tick is skipped while isLoading() reports true, and the next try comes five
                // seconds later.
                if (!isLoading()){
                    getOrder(1);
                }
            }
        }, new Date(), 5 * 1000);
    }

    /**
     * 获取订单的当前支付状态
     *
     * @param subType 0 正式调用 1定时任务调用
     */
    private void getOrder(final int subType) {

        // Without an order id there is nothing to query, so every tick ends here.
        if (TextUtils.isEmpty(listid)) {
            return;
        }
        // Once either result dialog is showing, polls are ignored, so the same dialog is not
        // raised again on every tick.
        if (failDialog.isShowing() || successDialog.isShowing()) {
            return;
        }

        ApiProxy.INSTANCE.getOrder(
                this,
                listid,
                new ApiProxy.RequestListener<BaseDataResponse<PayOrderData>>() {
                    @Override
                    public void onSuccess(@NotNull BaseDataResponse<PayOrderData> response) {

                        PayOrderData data = response.getData();

                        if (null != data) {
                            // States 1 and 4 both show failDialog, 3 shows successDialog, and 2 or
                            // any other value does nothing and waits for the next tick; e.g.
                            // answers 2, 2, 3 give two silent ticks, then success.
                            if (data.getState() == 1) {
                                failDialog.show();
                            } else if (data.getState() == 2) {
                            } else if (data.getState() == 3) {
                                successDialog.show();
                                //结束定时查询方法
                                if (null != pollTimer) {
                                    // Nulling the timer here makes the check in onDestroy skip a
                                    // second cancel.
                                    pollTimer.cancel();
                                    pollTimer = null;
                                }
                            } else if (data.getState() == 4) {
                                failDialog.show();
                            }
                        }
                    }

                    @Override
                    public void onLoginRequired() {
                        // The login redirect and error toasts happen only when subType is not 1,
                        // so polls passing 1 fail silently.
                        if (subType != 1) {
                            SwitchAccountActivity.launchLogin(CashierPayActivity.this);
                            finish();
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, @NotNull String message) {
                        if (subType != 1) ToastUtils.showShort(message);
                    }
                });

    }


    @Override
    protected void onResume() {
        super.onResume();

        // A dialog that still reports showing is dismissed and shown again on resume, so it is
        // displayed anew over the resumed window.
        if (null != successDialog && successDialog.isShowing()) {
            successDialog.dismiss();
            successDialog.show();
        }

        if (null != failDialog && failDialog.isShowing()) {
            failDialog.dismiss();
            failDialog.show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops polling so no new order request starts after the activity is destroyed.
        if (null != pollTimer) {
            pollTimer.cancel();
            pollTimer = null;
        }
        // A result dialog still showing goes with the page, so its window does not outlive it.
        successDialog.dismiss();
        failDialog.dismiss();
    }
}
