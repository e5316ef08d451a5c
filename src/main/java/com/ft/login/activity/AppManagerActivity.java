/*
 * Lists installed apps that request INTERNET, minus most system packages and the app itself, and
 * lets the user toggle each package in or out of a proxy set kept in VpnPreference. The list is
 * built on a worker thread and cached in cachedApps, and a package broadcast receiver clears that
 * cache and asks the live activity to reload. Loading is coordinated through the appsLoading flag:
 * loadAppsAsync sets it, reloadApps clears it to force another pass, and updateProfile saves the
 * set only while it is false. The adapter shows a checkbox that is checked when a package is not
 * in the set.
 */
package com.ft.login.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ft.base.adapter.ViewHolderRecyclerAdapter;
import com.ft.base.adapter.holder.ViewHolder;
import com.ft.login.R;
import com.ft.login.base.BaseActivity;
import com.github.shadowsocks.ShadowsocksApplication;
import com.github.shadowsocks.utils.Utils;
import com.github.shadowsocks.utils.VpnPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppManagerActivity extends BaseActivity {

    private static final String TAG = AppManagerActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    /**
     * True while a loader is building the list; reloadApps resets it to false to ask the running
     * loop for another pass.
     */
    private AtomicBoolean appsLoading;
    private Handler handler;
    private ProgressBar progressBar;
    /**
     * Package names in the proxy set, seeded from VpnPreference and written back by updateProfile.
     */
    private Set<String> proxiedApps = new HashSet<String>();
    private boolean receiverRegistered;
    private BroadcastReceiver receiver;
    /**
     * Static so the application-scoped receiver can reach the live activity; set in init, nulled
     * in onDestroy, and read by the receiver under the class lock.
     */
    private static AppManagerActivity instance;
    /**
     * Null means the next getApps call rebuilds the list from PackageManager.
     */
    private List<ProxiedApp> cachedApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so posts from the loader thread run where the RecyclerView
        // may be touched.
        handler = new Handler();
        appsLoading = new AtomicBoolean();
        init();
    }

    private void init() {
        setTitleText(getString(R.string.choose_app_title));
        progressBar = findViewById(R.id.loading);
        recyclerView = findViewById(R.id.app_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        instance = this;
        initProxiedApps();
        loadAppsAsync();
    }

    private void initProxiedApps() {
        // Merges the stored set into the field, so later toggles change only this in-memory copy
        // until updateProfile writes it back.
        proxiedApps.addAll(VpnPreference.INSTANCE.getAppProxySet());
        Log.e(TAG, proxiedApps.toString());
    }

    /**
     * The appsLoading flag lets only one loader run at a time. The loader runs on a worker thread,
     * and its loop reruns getApps if reloadApps cleared the flag partway through, so a change
     * arriving mid-load still leads to a fresh list.
     */
    private void loadAppsAsync() {
        if (!appsLoading.compareAndSet(false, true)) {
            return;
        }
        // Taken now, since onDestroy clears the field while the worker may still be running.
        final Handler handler = this.handler;
        new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    // Marks the start of each pass, so a reset made by reloadApps during this pass
                    // is still visible at the check below.
                    appsLoading.set(true);
                    final List<ProxiedApp> apps = getApps();
                    final ChooseAppAdapter adapter = new ChooseAppAdapter(AppManagerActivity.this, apps);
                    // Still true means nothing asked for a reload while the list was built, so the
                    // result is published and the flag cleared; false means reloadApps asked for a
                    // rerun, so the loop builds the list again.
                    if (appsLoading.compareAndSet(true, false)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter is built on the worker but attached here on the main
                                // thread; crossFade then swaps the progress bar for the list.
                                recyclerView.setAdapter(adapter);
                                Utils.crossFade(AppManagerActivity.this, progressBar, recyclerView);
                            }
                        });
                        return;
                    }
                } while (true);
            }
        }).start();
    }

    /**
     * If a load is running (flag true), clearing the flag makes its loop run again; if not, the
     * compareAndSet fails and a new load starts.
     */
    private void reloadApps() {
        if (!appsLoading.compareAndSet(true, false)) {
            loadAppsAsync();
        }
    }

    private List<ProxiedApp> getApps(PackageManager pm) {
        // The receiver is registered on the application context once per activity instance and
        // unregistered in onDestroy. Each added or removed package clears the cached list and
        // triggers reloadApps on the current instance, if there is one.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            ShadowsocksApplication.app.registerReceiver(receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Reacts to removals, and to additions that are not replacements; a missing
                    // EXTRA_REPLACING counts as a replacement and is ignored.
                    if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) || !intent.getBooleanExtra(Intent.EXTRA_REPLACING, true)) {
                        synchronized (AppManagerActivity.class) {
                            if (instance != null) {
                                instance.cachedApps = null;
                                instance.reloadApps();
                            }
                        }
                    }
                }

            }, filter);
            receiverRegistered = true;
        }

        // The list is built once and cached in a field, until the package receiver clears it.
        synchronized (AppManagerActivity.class) {
            if (cachedApps == null) {
                cachedApps = new ArrayList<ProxiedApp>();
                for (PackageInfo pi : pm
                        .getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
                    // Packages that request no permissions are skipped outright.
                    if (pi.requestedPermissions != null) {
                        if (Arrays.asList(pi.requestedPermissions).contains(
                                Manifest.permission.INTERNET) && !isSystemApp(pi)) {
                            ProxiedApp app = new ProxiedApp(pm.getApplicationLabel(pi.applicationInfo)
                                    .toString(), pi.packageName, pi.applicationInfo
                                    .loadIcon(pm));
                            cachedApps.add(app);
                        }
                    }
                }
            }
            return cachedApps;
        }
    }

    /**
     * Returns true for system-flagged packages whose name does not contain "browser", and always
     * for com.bluerabbit, so both are left out of the list; null input gives false.
     */
    private boolean isSystemApp(@Nullable PackageInfo pkgInfo) {
        if (pkgInfo == null) {
            return false;
        }
        boolean systemApp = false;
        if (!pkgInfo.applicationInfo.packageName.contains("browser")) {
            //排除系统自带浏览器
            systemApp = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }
        //过滤梯子自身包
        return "com.bluerabbit".equals(pkgInfo.applicationInfo.packageName) ? true : systemApp;
    }

    private List<ProxiedApp> getApps() {

        // Returns the cached list itself, so the sort below reorders the cache in place.
        List<ProxiedApp> apps = getApps(getPackageManager());

        // Apps in the proxied set sort first. Within each group, names are in descending
        // case-insensitive order, and equal names compare as equal.
        Collections.sort(apps, new Comparator<ProxiedApp>() {
            @Override
            public int compare(ProxiedApp a, ProxiedApp b) {
                boolean ap = proxiedApps.contains(a.packageName);
                // For example, with only a in the set, ap is true and the XOR is true, so -1 puts
                // a first; when both or neither are in the set, names decide.
                return ap ^ proxiedApps.contains(b.packageName) ? (ap ? -1 : 1)
                        : b.name.compareToIgnoreCase(a.name);
            }
        });

        return apps;
    }

    public boolean proxied(ProxiedApp app) {
        return proxiedApps.contains(app.packageName);
    }

    /**
     * Persists the set only when no load is running; a toggle made during a load changes the set
     * in memory but this call does not save it.
     */
    public void updateProfile() {
        if (!appsLoading.get()) {
            Log.e(TAG, proxiedApps.toString());
            VpnPreference.INSTANCE.setAppProxySet(proxiedApps);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared first so a package broadcast arriving during teardown no longer reaches this
        // activity.
        instance = null;
        super.onDestroy();
        // Unregisters only if getApps registered the receiver, since unregistering an unknown
        // receiver throws.
        if (receiverRegistered) {
            ShadowsocksApplication.app.unregisterReceiver(receiver);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_app_manager;
    }

    @Override
    protected void mOnClick(View view) {

    }

    /**
     * Binds each ProxiedApp to a row with its icon, its label, and a checkbox.
     */
    public class ChooseAppAdapter extends ViewHolderRecyclerAdapter<ProxiedApp> {

        public ChooseAppAdapter(AppManagerActivity activity, List<ProxiedApp> datas) {
            super(activity, datas, R.layout.layout_apps_item);
        }

        @Override
        public void bindViewDatas(final ViewHolder holder, final ProxiedApp item, int position) {
            holder.setImageDrawable(R.id.itemicon, item.icon);
            // Inverted: the checkbox is checked when the app is not in the proxy set.
            holder.setChecked(R.id.itemcheck, !proxied(item));
            holder.setText(R.id.itemcheck, item.name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap flips both the set membership and the checkbox, then tries to save
                    // through updateProfile.
                    if (proxied(item)) {
                        proxiedApps.remove(item.packageName);
                        holder.setChecked(R.id.itemcheck, true);
                    } else {
                        proxiedApps.add(item.packageName);
                        holder.setChecked(R.id.itemcheck, false);
                    }
                    updateProfile();
                }
            });


        }
    }

    /**
     * Row data: label, package name (the key used in proxiedApps), and icon.
     */
    public class ProxiedApp {
        public String name;
        public String packageName;
        public Drawable icon;

        public ProxiedApp(String name, String packageName, Drawable icon) {
            this.name = name;
            this.packageName = packageName;
            this.icon = icon;
        }
    }
}
