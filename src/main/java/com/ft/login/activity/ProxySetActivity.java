/*
 * Settings screen that mirrors VPN preferences in switches: auto-connect, the test option, and a
 * routing mode that is either smart or all-traffic. The two routing switches are kept mutually
 * exclusive because each listener flips the other. Only smart mode shows the row for choosing
 * apps. That row shows a prompt dialog and opens AppManagerActivity; when the user comes back,
 * onResume closes the dialog, refreshes the app summary and reconnects. Every reconnect goes
 * through reconnect(), which does nothing unless a VPN connection is running.
 */
package com.ft.login.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ft.login.R;
import com.ft.login.activity.helper.NodeManager;
import com.ft.login.base.BaseActivity;
import com.ft.login.view.PromptDialog;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.VpnPreference;
import com.dorvanix.vpnconnection.VpnConnectedManager;

public class ProxySetActivity extends BaseActivity {
    private Switch is_auto;
    private Switch doTest;
    private View chooseAppView;
    private TextView chooseAppSummary;
    private Dialog dialog;
    public static boolean flag = false;

    private boolean isFromApp = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_proxy_set;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.settings2));
        initView();
    }

    private void initView() {
        is_auto = findViewById(R.id.is_auto);
        doTest = findViewById(R.id.do_test);
        chooseAppView = findViewById(R.id.choose_app);
        chooseAppSummary = findViewById(R.id.choose_app_summary);
        is_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VpnPreference.INSTANCE.setAutoConnect(isChecked);
            }
        });
        // The listener is already attached here, so if the stored value is true it fires once and
        // writes the same value back. doTest below is set before its listener, so it writes
        // nothing.
        is_auto.setChecked(VpnPreference.INSTANCE.getAutoConnect());
        doTest.setChecked(VpnPreference.INSTANCE.getDoTest());
        doTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VpnPreference.INSTANCE.setDoTest(isChecked);
            }
        });
        Switch intelligentProxy = findViewById(R.id.intelligent_proxy);
        Switch isGlobalProxy = findViewById(R.id.global_proxy);
        // The initial routing state is applied before the routing listeners exist, so opening the
        // screen never changes preferences or triggers a reconnect.
        if (VpnPreference.INSTANCE.isPreferSmartRoutingMode()) {
            intelligentProxy.setChecked(true);
            isGlobalProxy.setChecked(false);
            chooseAppView.setVisibility(View.VISIBLE);
        } else {
            isGlobalProxy.setChecked(true);
            intelligentProxy.setChecked(false);
            chooseAppView.setVisibility(View.GONE);
        }
        isGlobalProxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked only fires a listener when the state actually changes. Example: the
                // user checks global, this branch unchecks intelligentProxy, and its listener then
                // sets global to true. That is already true, so nothing more fires, and the
                // intelligent listener calls reconnect once. The chooser row's visibility is only
                // updated here, so a tap on the intelligent switch reaches it through this
                // listener.
                if (isChecked) {
                    VpnPreference.INSTANCE.setPreferAllRoutingMode();
                    intelligentProxy.setChecked(false);
                    chooseAppView.setVisibility(View.GONE);
                } else {
                    intelligentProxy.setChecked(true);
                    chooseAppView.setVisibility(View.VISIBLE);
                }
            }
        });

        intelligentProxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Whichever routing switch the user touches, the change ends in this listener, so
                // the reconnect below runs once per mode change.
                if (isChecked) {
                    VpnPreference.INSTANCE.setPreferSmartRoutingMode();
                    LogUtil.e("智能代理： true");
                    isGlobalProxy.setChecked(false);
                } else {
                    LogUtil.e("智能代理： false");
                    isGlobalProxy.setChecked(true);
                }
                reconnect();
            }
        });
        chooseAppView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks that we left for the app chooser, so the next onResume reconnects once and
                // applies the new app selection.
                isFromApp = true;
                dialog = new Dialog(ProxySetActivity.this, R.style.edit_AlertDialog_style);
                String tip = getString(R.string.get_app);
                PromptDialog.startDialog(ProxySetActivity.this, dialog, false, tip, false);
                dialog.show();

                Intent intent = new Intent(ProxySetActivity.this, AppManagerActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // dialog stays null until the chooser row is tapped, so an ordinary resume skips the
        // dismiss and the reconnect.
        if (dialog != null) {
            // Dismissing is skipped while the activity is finishing.
            if (!isFinishing()) {
                dialog.dismiss();
            }
            if (isFromApp) {
                isFromApp = false;
                reconnect();
            }
        }
        // Re-read on every resume so the summary reflects edits made in AppManagerActivity. An
        // empty set is shown as all apps.
        if (VpnPreference.INSTANCE.getAppProxySet().isEmpty()) {
            chooseAppSummary.setText(R.string.all_app);
        } else {
            chooseAppSummary.setText(R.string.partial_app);
        }
    }

    private void reconnect() {
        // When no VPN is running, the new setting simply applies on the next connect.
        // updateServerId runs before reconnect so the new connection uses the refreshed server id.
        if (VpnConnectedManager.getInstance().isRunning()) {
            NodeManager.INSTANCE.updateServerId();
            VpnConnectedManager.getInstance().reconnect();
        }
    }

    @Override
    protected void mOnClick(View v) {

    }
}
