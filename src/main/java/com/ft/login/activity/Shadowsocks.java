/*
 * Runs the app's home screen for starting and stopping a VPN tunnel, and links a chain of
 * asynchronous startup steps. onResume starts a version check. Its success callback calls
 * initFunction, which loads configs, cached banners, the VPN manager and user info. A successful
 * user-info fetch then reloads the node list, and that load can trigger an automatic connect. A
 * manual or automatic connect asks the server for a node and hands it to VpnConnectedManager, and
 * ConnectHelper callbacks repaint the button and status text. Boolean fields such as
 * updateUserInfo, updateConfigs, autoConnected and loginFailedLoaded decide which one-time steps
 * run, and a 60-second timer refreshes the chosen node for VIP users.
 */
package com.ft.login.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ft.login.R;
import com.ft.login.activity.helper.ADManager;
import com.ft.login.activity.helper.BannerManager;
import com.ft.login.activity.helper.ConfigsHelper;
import com.ft.login.activity.helper.ConnectHelper;
import com.ft.login.activity.helper.CouponHelper;
import com.ft.login.activity.helper.DailySignHelper;
import com.ft.login.activity.helper.NodeManager;
import com.ft.login.activity.helper.OnAdListener;
import com.ft.login.activity.helper.UploadHelper;
import com.ft.login.activity.usercenter.SwitchAccountActivity;
import com.ft.login.activity.usercenter.UserCenterActivity;
import com.ft.login.activity.viewholder.NodeLayoutViewHolder;
import com.ft.login.activity.viewholder.VipStateViewHolder;
import com.ft.login.api.ApiProxy;
import com.ft.login.base.BaseActivity;
import com.ft.login.bean.AdPageData;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.ConnectNodeResponse;
import com.ft.login.bean.GetNoticeData;
import com.ft.login.bean.RefreshNodeData;
import com.ft.login.bean.ServerInfoData;
import com.ft.login.bean.UserInfoBean;
import com.ft.login.dialog.H5HotWebsiteDialog;
import com.ft.login.dialog.coupon.OpenWebsiteDialog;
import com.ft.login.event.InstallEvent;
import com.ft.login.stat.Stat;
import com.ft.login.stat.TimeRecord;
import com.ft.login.update.UpdateHelper;
import com.ft.login.utils.Premessions;
import com.ft.login.utils.UdidHelper;
import com.ft.login.utils.Utils;
import com.ft.login.view.ButtonState;
import com.ft.login.view.LTZStartConnectButton;
import com.ft.login.view.NiceImageView;
import com.ft.login.view.PromptDialog;
import com.ft.login.widget.RoundedLinearLayout;
import com.github.shadowsocks.ShadowsocksApplication;
import com.github.shadowsocks.database.Profile;
import com.github.shadowsocks.utils.AppUtil;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.LogUtils;
import com.github.shadowsocks.utils.NetWorkUtils;
import com.github.shadowsocks.utils.SharedPreferencesUtils;
import com.github.shadowsocks.utils.StringUtils;
import com.github.shadowsocks.utils.ToastUtils;
import com.github.shadowsocks.utils.VayLog;
import com.github.shadowsocks.utils.VpnPreference;
import com.google.android.material.snackbar.Snackbar;
import com.dorvanix.event.PayReturnEvent;
import com.dorvanix.vpnconnection.VpnConnectedManager;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

/**
 * Also subscribes to EventBus for node-switch, payment-return and install events, and listens to
 * ADManager for ad results. onCreate registers both and onDestroy removes both.
 */
public class Shadowsocks extends BaseActivity implements View.OnClickListener, OnAdListener {
    private static final String TAG = "Shadowsocks";

    /**
     * Request code passed to Premessions.hasVpnPermission and matched in onActivityResult, so the
     * result of the system permission prompt resumes the connect.
     */
    private static final int REQUEST_CONNECT = 1;
    private LTZStartConnectButton customFloatButton;//悬浮的开启按钮
    private TextView connectStateTextView;//云联状态
    private RoundedLinearLayout routeSwitchLayout;
    private NodeLayoutViewHolder nodeLayoutViewHolder;
    private VipStateViewHolder vipStateViewHolder;
    private TextView mUserCenterBtn;
    private Dialog startDialog;
    /**
     * Set true by every connect attempt. autoConnect checks it, so the auto-connect preference
     * fires at most once per activity instance.
     */
    private boolean autoConnected = false;
    /**
     * True while a node-list request is in flight. onChannelConnected reads it so it does not
     * start a second request.
     */
    private boolean isLoadingNode = false;
    /**
     * Becomes true after the first successful user-info fetch and never goes back to false. It
     * gates the one-time crash upload and ad request, and the full refresh in onResume.
     */
    private boolean updateUserInfo = false;
    /**
     * True once remote configs have loaded, after which updateConfigs skips further requests.
     */
    private boolean updateConfigs = false;
    private Disposable queryNodeDisposable;
    /**
     * Set when the system VPN permission prompt returns OK. openWebsiteDialog consumes it on the
     * next connected state, so the website picker follows only that grant.
     */
    private boolean vpnAuthorized = false;
    /**
     * Dialogs that a payment return must close. Each dialog's click listener removes itself, and
     * payReturn dismisses and clears whatever is left.
     */
    private final List<Dialog> promptDialogs = new ArrayList<>();
    /**
     * Main-thread handler for all delayed work here. onDestroy removes every pending callback,
     * which is also the only thing that stops the self-reposting welfare animation.
     */
    public Handler handler = new Handler();
    /**
     * Latch so the share tip is evaluated once per activity instance, and only after both user
     * info and configs have loaded.
     */
    private boolean shareTipChecked = false;
    /**
     * True while the login-failed dialog is up, so concurrent failures do not stack duplicates.
     * Either button resets it.
     */
    private boolean loginFailedLoaded = false;
    private UpdateHelper updateHelper;
    private Dialog probationExpiredDialog = null;
    private DailySignHelper dailySignHelper;
    private LinearLayout bannerLayout;
    private NiceImageView defaultImg;
    private BannerManager bannerManager;
    private CouponHelper mCouponHelper = null;
    private TimeRecord timeRecord;

    private View mHotWebsiteBtn;
    private H5HotWebsiteDialog h5HotWebsiteDialog;

    private void initViewById() {
        // The launch is logged two seconds after view setup and skipped if the tunnel is already
        // running at that moment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!vpnIsRunning()) {
                    MemberApi.extend_log(Shadowsocks.this, 3, "打开APP");
                    Stat.launch(Shadowsocks.this);
                }
            }
        }, 2 * 1000);
        customFloatButton = findViewById(R.id.custom_float_button);
        customFloatButton.setOnClickListener(this);
        connectStateTextView = findViewById(R.id.tv_connect_state);
        routeSwitchLayout = findViewById(R.id.route_switch_layout);
        // The route layout is wrapped by the view holder and also registered as a click target
        // below. The show*UI methods toggle its clickability to block route changes
        // mid-transition.
        nodeLayoutViewHolder = new NodeLayoutViewHolder(routeSwitchLayout);
        vipStateViewHolder = new VipStateViewHolder(findViewById(R.id.main_layout));
        mUserCenterBtn = this.findViewById(R.id.btn_user_center);
        mUserCenterBtn.setOnClickListener(this);
        mHotWebsiteBtn = this.findViewById(R.id.hot_website_layout);
        mHotWebsiteBtn.setOnClickListener(this);
        findViewById(R.id.btn_setmeal).setOnClickListener(this);
        findViewById(R.id.btn_recharge).setOnClickListener(this);
        findViewById(R.id.share_layout).setOnClickListener(this);
        findViewById(R.id.route_switch_layout).setOnClickListener(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the front page
        ADManager.INSTANCE.addBannerListener(this);
        initViewById();
        ConfigsHelper.INSTANCE.loadLocalConfig();
        UdidHelper.INSTANCE.ensureUdid();
        ADManager.INSTANCE.getAd(this, 1);
        // Guarded because EventBus throws when the same subscriber is registered twice.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        timeRecord= new TimeRecord();
        loadWelfareAnimation();
        updateLineDisplay();
        // Must run before any updateBannerData call, because that method uses defaultImg and
        // bannerLayout without null checks. initFunction is only reachable later, through the
        // version-check callback.
        initAdvView();
        updateHelper =new UpdateHelper(this);
        // The update check is the first link of startup: onResume calls versionCheck, and this
        // listener decides whether initFunction runs.
        updateHelper.setOnCheckUpdateListener(new UpdateHelper.OnCheckUpdateListener() {
            @Override
            public void onCheckUpdateSuccess(boolean hasNewVersion) {
                // initFunction runs when there is no new version and either the manager is not
                // initialised yet or user info has not loaded. With a pending update, or when both
                // are already done, only the start dialog closes. For example, a check after a
                // resume with user info loaded and the manager initialised just dismisses the
                // dialog.
                if (!hasNewVersion && (!VpnConnectedManager.getInstance().hasInit() || !Shadowsocks.this.updateUserInfo)) {
                    initFunction();
                } else {
                    dismissStartDialog();
                }
            }

            @Override
            public void onCheckUpdateFailed() {
                // A failed version check shows the same login-failed dialog as a failed user-info
                // call. Its refresh button reruns versionCheck while the version is still
                // unchecked.
                alertLoginFailed();
            }
        });
    }

    /**
     * Order matters here. Cached banners are shown before network ads arrive, and initVpnManager
     * must precede updateUserInfo, because the user-info success path queries and stops the VPN
     * manager.
     */
    private void initFunction () {
        updateConfigs();
        ADManager.INSTANCE.loadCacheBannerData();
        updateBannerData(ADManager.INSTANCE.getBannerAdList());
        initVpnManager();
        updateUserInfo();
    }

    private void updateConfigs() {
        // After one successful load, later calls from onResume do nothing. A failed load leaves
        // the flag false, so the next resume retries.
        if (updateConfigs) return;
        ConfigsHelper.INSTANCE.updateConfigs(this, new ConfigsHelper.UpdateConfigListener() {
            @Override
            public void onSuccess() {
                // The flag is set before showShareTipDialog, which needs both this and
                // updateUserInfo. Whichever of the two requests finishes last actually shows the
                // tip.
                updateConfigs = true;
                updateHotWebsiteEntry();
                showShareTipDialog();
            }
        });
    }

    //加载福利动画
    private void loadWelfareAnimation() {
        final TextView welfareImageView = findViewById(R.id.welfare_img);
        // A single-element array lets the anonymous Runnable change the counter.
        final int[] count = {0};
        // After an initial 5 s wait, four ticks 500 ms apart play anim1, anim2, anim1, anim2 for
        // counts 1 to 4. Count 5 resets to 0 and waits 5 s before the next burst. The Runnable
        // reposts itself until onDestroy clears the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                count[0]++;
                if (count[0] == 5) {
                    count[0] = 0;
                    handler.postDelayed(this, 5 * 1000);
                } else {
                    if (count[0] == 1 || count[0] == 3) {
                        welfareImageView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.home_welfare_anim1));
                    } else {
                        welfareImageView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.home_welfare_anim2));
                    }
                    handler.postDelayed(this, 500);
                }
            }
        }, 5 * 1000);
    }

    private void updateVipState() {
        vipStateViewHolder.updateVipState();
        // The icon follows isVip at call time, so callers rerun this after every user-info or
        // connect result.
        Drawable drawable = getDrawable(ApiProxy.INSTANCE.isVip() ? R.mipmap.icon_user_vip : R.mipmap.icon_mine);
        mUserCenterBtn.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    private void updateHotWebsiteEntry() {
        String homeActivitiesUrl = ConfigsHelper.INSTANCE.getHotUrl();
        // The dialog is built once with the URL known at that moment. Later config refreshes only
        // change the entry's visibility, not the dialog's URL.
        if (h5HotWebsiteDialog == null) {
            h5HotWebsiteDialog = new H5HotWebsiteDialog(this);
            h5HotWebsiteDialog.setUrl(homeActivitiesUrl);
        }
        // An empty hot URL hides the entry, so its click handler cannot be reached.
        mHotWebsiteBtn.setVisibility(homeActivitiesUrl.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void updateBannerData(@NotNull List<AdPageData> list) {
        // Built lazily on the first data, so showAd can find it null before any banner list has
        // arrived.
        if (bannerManager == null) {
            Banner banner = findViewById(R.id.banner);
            CircleIndicator indicator = findViewById(R.id.indicator);
            bannerManager = new BannerManager(banner, indicator, this);
        }
        // An empty list swaps the banner for the static default image.
        if (list.isEmpty()) {
            defaultImg.setVisibility(View.VISIBLE);
            bannerLayout.setVisibility(View.GONE);
        } else {
            defaultImg.setVisibility(View.GONE);
            bannerLayout.setVisibility(View.VISIBLE);
            bannerManager.setBannerData(list);
        }
    }

    private void updateLineDisplay() {
        final Profile profile = NodeManager.INSTANCE.currentProfile();
        // Non-VIP users, or a missing current profile, always see the generic smart-route label
        // instead of the selected region.
        if (ApiProxy.INSTANCE.isVip() && profile != null) {
            nodeLayoutViewHolder.setNodeName(profile.server_region, (profile.country_icon));
        } else {
            nodeLayoutViewHolder.setNodeName(getString(R.string.smart_route), "");
        }
    }

    private Dialog getStartDialog() {
        // Created once and reused. The show and dismiss helpers below always go through this
        // getter, so they never see a null dialog.
        if (startDialog == null) {
            startDialog = new Dialog(this, R.style.edit_AlertDialog_style);
            final String msg = getString(R.string.auto_logining);
            PromptDialog.startDialog(this, startDialog, false, msg,false);
        }
        return startDialog;
    }

    private void dismissStartDialog() {
        if (getStartDialog().isShowing()) {
            getStartDialog().dismiss();
        }
    }

    /**
     * Returns whether the dialog was already showing before this call. onResume starts a version
     * check only on a false result, so repeated resumes while the dialog is up do not start
     * duplicate checks.
     */
    private boolean showStartDialog() {
        boolean shown = getStartDialog().isShowing();
        if (!shown) {
            getStartDialog().show();
        }
        return shown;
    }

    private DailySignHelper getDailySignHelper() {
        if (dailySignHelper == null) {
            // After a sign-in completes, the callback reloads user info so the VIP state and the
            // entries that depend on it refresh.
            dailySignHelper = new DailySignHelper(this, R.id.tag_sign, () -> {
                updateUserInfo();
                return null;
            });
        }
        return dailySignHelper;
    }

    private void uploadCrashFile() {
        UploadHelper uploadHelper = new UploadHelper();
        uploadHelper.uploadCrashFile(this);
    }

    private void updateUserInfo() {
        // The blocking start dialog appears on the first fetch or while the node list has not
        // loaded. Later refreshes, such as the one from onResume, run silently.
        if (!updateUserInfo || !NodeManager.INSTANCE.getNodeUpdated()) showStartDialog();
        ApiProxy.RequestListener<BaseDataResponse<UserInfoBean>> listener = new ApiProxy.RequestListener<BaseDataResponse<UserInfoBean>>() {
            @Override
            public void onSuccess(@NotNull BaseDataResponse<UserInfoBean> response) {
                // One-time work on the first successful fetch only: upload any crash file and
                // request the mode-2 ad that showAd handles.
                if (!updateUserInfo) {
                    uploadCrashFile();
                    ADManager.INSTANCE.getAd(Shadowsocks.this, 2);
                }
                updateUserInfo = true;
                getCouponHelper().checkReceiveCoupon();
                getDailySignHelper().manageEntry();

                // When true, the following node-list load calls connectNode directly instead of
                // going through autoConnect.
                boolean onlyConnected = false;
                if (vpnIsRunning()) {
                    // A user who is now VIP but still on a trial node is disconnected, then
                    // reconnected once the node list reloads. An expired account is only
                    // disconnected.
                    if (ApiProxy.INSTANCE.isVip() && NodeManager.INSTANCE.isTrialNodeConnected()) {
                        showDisconnectingUI();
                        VpnConnectedManager.getInstance().stop();
                        NodeManager.INSTANCE.setRefreshNode(true);
                        onlyConnected = true;
                    } else if (ApiProxy.INSTANCE.hasExpired()) {
                        VpnConnectedManager.getInstance().stop();
                        showDisconnectUI();
                    }
                }
                // The node list is reloaded after every successful user-info fetch, not just the
                // first.
                getDomesticServer(onlyConnected);
                updateVipState();
                // Also called from updateConfigs, so the tip appears after whichever of the two
                // requests completes second.
                showShareTipDialog();
            }

            @Override
            public void onLoginRequired() {
                dismissStartDialog();
                SwitchAccountActivity.launchLogin(Shadowsocks.this);
            }

            @Override
            public void onFailed(int code, @NotNull String msg) {
                alertLoginFailed();
            }
        };
        ApiProxy.INSTANCE.getUserInfo(this, listener);
    }


    private void showShareTipDialog() {
        if (shareTipChecked) return;
        if (!updateUserInfo || !updateConfigs) return;
        // Latched before the checks below, so even when no dialog is shown the tip is not
        // considered again in this activity instance.
        shareTipChecked = true;
        final long showTime = SharedPreferencesUtils.getInstance().getShareTipShowTime();
        final long currentTime = System.currentTimeMillis();
        if (ApiProxy.INSTANCE.isVip()) {
            //vip分享
            long interval = currentTime - showTime;
            // The interval is in milliseconds, and dividing by 86,400,000 gives whole days, so
            // more than 6 means at least 7 days. Last shown 6.9 days ago gives 6 and no dialog.
            // Last shown 7.2 days ago gives 7 and the dialog appears.
            if (interval / (1000 * 60 * 60 * 24) > 6) {
                alertVipShare();
            }
        } else {
            // Non-VIP users who can still try get no prompt. Everyone else gets it at most once
            // per calendar day, checked with DateUtils.isToday on the stored time, and only if the
            // config supplies a description.
            if (ApiProxy.INSTANCE.canTry()) return;
            final String shareTipDescription = ConfigsHelper.INSTANCE.getShareTipDescription();
            if (shareTipDescription.isEmpty()) return;
            if (!DateUtils.isToday(showTime)) {
                //非vip分享
                alertProbationExpired(shareTipDescription);
            }
        }
    }

    private void alertLoginFailed() {
        if (loginFailedLoaded) return;
        // Suppressed while already shown, or once user info and nodes have both loaded, so late
        // failures from background refreshes do not interrupt a working session.
        if (updateUserInfo && NodeManager.INSTANCE.getNodeUpdated()) return;
        dismissStartDialog();
        loginFailedLoaded = true;
        PromptDialog.promptTipDialog(this, false, getString(R.string.auto_login_failed), R.string.out, R.string.refresh, (dialog, which) -> {
            // Case 0 stops the tunnel, moves the task back and kills the process. Case 1 retries.
            switch (which) {
                case 0:
                    stopService();
                    moveTaskToBack(true);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                    break;
                case 1:
                    // The retry re-enters the chain at the right point. If the version is already
                    // checked it fetches user info directly; otherwise it reruns the version
                    // check, whose callback leads to initFunction.
                    if(updateHelper.isVersionChecked()){
                        updateUserInfo();
                    }else {
                        showStartDialog();
                        updateHelper.versionCheck(0);
                    }
                    break;
                default:
                    break;
            }
            // Reset after any button, so a later failure can show the dialog again.
            loginFailedLoaded = false;
        });
    }

    private void alertNotVipDialog() {
        PromptDialog.promptBlueTipDialog(this, true, getString(R.string.experiencing), R.string.continue_connecting, R.string.purchase_now, (dialog, which) -> {
            // Case 0 goes ahead with connectNode despite the trial. Case 1 opens the plan screen
            // with jump index 12.
            switch (which) {
                case 0:
                    connectNode();
                    break;
                case 1:
                    openSetMealActivity(12);
                    break;
                default:
                    break;
            }
        });

    }

    private void alertProbationExpired(String content) {
        // The instance is cached and reshown rather than rebuilt. The show time is stored before
        // display, so the once-per-day check in showShareTipDialog sees it.
        boolean shown = probationExpiredDialog != null && probationExpiredDialog.isShowing();
        if (shown) return;
        SharedPreferencesUtils.getInstance().updateShareTipShowTime();
        if (probationExpiredDialog == null) {
            probationExpiredDialog = PromptDialog.promptBlueTipDialog(this, false, content, R.string.share, R.string.purchase, (dialog, which) -> {
                switch (which) {
                    case 0:
                        showShare();
                        break;
                    case 1:
                        openSetMealActivity(6);
                        break;
                    default:
                        break;
                }
                // Removed on either button, so payReturn does not try to dismiss it again.
                if (promptDialogs.contains(dialog)) {
                    promptDialogs.remove(dialog);
                }
            });
        } else {
            probationExpiredDialog.show();
        }
        // Added on every display, including reshows of the cached instance. payReturn dismisses
        // and clears all tracked dialogs.
        promptDialogs.add(probationExpiredDialog);
    }

    private void alertVipShare() {
        // Storing the time restarts the seven-day VIP interval counted in showShareTipDialog.
        SharedPreferencesUtils.getInstance().updateShareTipShowTime();
        final Dialog dialog = PromptDialog.promptTipDialog(this, false, getString(R.string.vip_share_tip), R.string.cancel, R.string.share, (promptDialog, which) -> {
            switch (which) {
                case 0:
                    break;
                case 1:
                    showShare();
                    break;
                default:
                    break;
            }
            if (promptDialogs.contains(promptDialog)) {
                promptDialogs.remove(promptDialog);
            }
        });
        promptDialogs.add(dialog);
    }

    private void alertTipDialog(String title, String msg) {
        Dialog promptDialog = PromptDialog.promptNoticeDialog(this, title, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (promptDialogs.contains(dialog)) {
                    promptDialogs.remove(dialog);
                }
            }
        });
        // Notices are tracked too, so a payment return closes any open notice.
        promptDialogs.add(promptDialog);
    }


    //显示会员
    private void showVIPDialog() {
        PromptDialog.promptVipTipDialog(Shadowsocks.this, getString(R.string.router_vip_tip), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the second button (which == 1) opens the plan screen, at index 5. The other
                // button just closes.
                if (which == 1) {
                    openSetMealActivity(5);
                }
            }
        });
    }

    private void showHotWebsiteDialog() {
        // Null until updateHotWebsiteEntry has run after configs loaded.
        if (h5HotWebsiteDialog == null) return;
        if (h5HotWebsiteDialog.isShowing()) return;
        h5HotWebsiteDialog.show();
    }

    private void openWebsiteDialog() {
        if (vpnAuthorized) {
            // The flag is consumed here, so the picker appears at most once per permission grant,
            // and only for non-VIP users.
            vpnAuthorized = false;
            //新用户第一次访问国内网址自动打开对应网页，引导用户体验速度感受
            if (!ApiProxy.INSTANCE.isVip()) {
                OpenWebsiteDialog dialog = new OpenWebsiteDialog(this);
                dialog.setWebsiteList(ConfigsHelper.INSTANCE.getTestSpeedWebsite());
                dialog.setListener(new OpenWebsiteDialog.OnClickListener() {
                    @Override
                    public void onClickAtWebsite(@NotNull String protocol, @NotNull String address) {
                        dialog.dismiss();
                        Utils.openAppOrWebsite(Shadowsocks.this, protocol, address);
                    }
                });
                dialog.show();
            }
        }
    }

    private CouponHelper getCouponHelper() {
        // Lazily creates the CouponHelper once. Its callback opens the plan screen at index 7.
        if (mCouponHelper == null) {
            mCouponHelper = new CouponHelper(this, () -> openSetMealActivity(7));
        }
        return mCouponHelper;
    }

    //vpn类初始化
    public void initVpnManager() {
        // Configures the shared VpnConnectedManager singleton, then attaches ConnectHelper as its
        // listener. onDestroy destroys the manager only when no tunnel is running.
        VpnConnectedManager.getInstance().setProtocolType(VpnConnectedManager.ProtocolType.SSR);
        VpnConnectedManager.getInstance().init(this);
        VpnConnectedManager.getInstance().updateListener(getConnectHelper());
    }

    private boolean vpnIsRunning() {
        return VpnConnectedManager.getInstance().isRunning();
    }

    //进行VPN连接
    private void connectVpn() {
        // Marks that a connect was attempted, so autoConnect will not fire again.
        autoConnected = true;
        final Profile profile = NodeManager.INSTANCE.currentProfile();
        // A default_server of -1 counts as no usable server. In that case the node list is
        // reloaded instead of connecting.
        if (profile != null && profile.default_server != -1) {
            // Non-VIP users still in trial see the prompt first. Its continue button calls
            // connectNode.
            if (!ApiProxy.INSTANCE.isVip() && ApiProxy.INSTANCE.canTry()) {
                alertNotVipDialog();
            } else {
                connectNode();
            }
        } else {
            //查询失败,
            ToastUtils.showShort(getString(R.string.query_failed));
            getDomesticServer();
        }
    }

    /**
     * Created lazily by getConnectHelper and shared by initVpnManager and every getState read.
     */
    ConnectHelper connectHelper = null;

    private ConnectHelper getConnectHelper() {
        if (connectHelper == null) {
            connectHelper = new ConnectHelper(this, new ConnectHelper.OnConnectResult() {
                @Override
                public void onChannelStopped(String msg) {
                    LogUtils.loge("断开VPN" + StringUtils.getDateString(new Date()));
                    showDisconnectUI();
                    // A non-empty message means the channel stopped with an error. The message is
                    // shown in a snackbar and the node list is reloaded. An empty message is
                    // treated as a normal stop.
                    if (!TextUtils.isEmpty(msg)) {
                        Snackbar.make(findViewById(android.R.id.content), String.format(Locale.ENGLISH, getString(R.string.vpn_error), msg), Snackbar.LENGTH_LONG).show();
                        getDomesticServer();
                        VayLog.e(TAG, "Error to start VPN service: " + msg);
                    }
                }

                @Override
                public void onChannelConnected() {
                    LogUtil.e("vpn connect: initSuccess");
                    // The start dialog closes here only when nodes are already loaded. Otherwise,
                    // for a logged-in user (id above 0), a node load starts unless one is in
                    // flight, and endNodeLoading closes the dialog later.
                    if (NodeManager.INSTANCE.getNodeUpdated()) {
                        dismissStartDialog();
                    }
                    if (ApiProxy.INSTANCE.getUserId() > 0 && !NodeManager.INSTANCE.getNodeUpdated() && !isLoadingNode) {
                        getDomesticServer();
                    }
                    // Repaints from the current state because the tunnel may already be up when
                    // the channel connects, then tries auto-connect.
                    connectionStateChanged(getConnectHelper().getState());
                    autoConnect();
                }

                @Override
                public void onConnectionStateChanged(int state) {
                    connectionStateChanged(state);
                }

                @Override
                public void onConnectionFailed(@Nullable String msg) {
                    showDisconnectUI();
                    ToastUtils.showShort(msg);
                    statConnect(false);
                }
            });
        }
        return connectHelper;
    }

    private void connectionStateChanged(int state) {
        // Maps ConnectHelper states to the UI: 1 connecting, 2 connected (plus the website picker
        // and a success stat), 3 disconnecting, 4 disconnected, 5 testing. Any other value leaves
        // the UI unchanged.
        switch (state) {
            case 1:
                showConnectingUI();
                break;
            case 3:
                showDisconnectingUI();
                break;
            case 4:
                showDisconnectUI();
                break;
            case 2:
                showConnectedUI();
                openWebsiteDialog();
                statConnect(true);
                break;
            case 5:
                showTestingUI();
                break;
        }
    }

    //连接中ui
    private void showConnectingUI() {
        // Clears NodeManager's refresh flag while connecting. showDisconnectUI sets it back to
        // true.
        NodeManager.INSTANCE.setRefreshNode(false);
        routeSwitchLayout.setClickable(false);
        customFloatButton.setButtonState(ButtonState.connecting);
        connectStateTextView.setText(R.string.vpn_connecting);
    }

    private void showTestingUI() {
        routeSwitchLayout.setClickable(false);
        customFloatButton.setButtonState(ButtonState.connecting);
        connectStateTextView.setText(R.string.vpn_testing);
    }

    private void showDisconnectingUI() {
        routeSwitchLayout.setClickable(false);
        customFloatButton.setButtonState(ButtonState.connecting);
        connectStateTextView.setText(R.string.vpn_disconnecting);
    }

    private void showDisconnectUI() {
        // Disconnected is the only UI state that sets the refresh flag and re-enables the start
        // button label.
        NodeManager.INSTANCE.setRefreshNode(true);
        customFloatButton.setButtonState(ButtonState.start);
        connectStateTextView.setText(R.string.vpn_start);
        routeSwitchLayout.setClickable(true);
    }

    private void showConnectedUI() {
        routeSwitchLayout.setClickable(true);
        customFloatButton.setButtonState(ButtonState.connected);
        connectStateTextView.setText(R.string.vpn_connected);
    }


    private void getNotifyTips(int status) {
        ApiProxy.INSTANCE.getNotice(this, status, new ApiProxy.RequestListener<BaseDataResponse<List<GetNoticeData>>>() {
            @Override
            public void onSuccess(@NotNull BaseDataResponse<List<GetNoticeData>> response) {
                final List<GetNoticeData> list = response.getData();
                // Only the first notice is shown. A blank title falls back to the generic notice
                // string, and a blank body shows nothing.
                if (list != null && list.size() > 0) {
                    GetNoticeData getNoticeBean = list.get(0);
                    String title = getNoticeBean.getTitle();
                    title = TextUtils.isEmpty(title) ? getString(R.string.notice) : title;
                    if (!TextUtils.isEmpty(getNoticeBean.getNotice())) {
                        String message = getNoticeBean.getNotice();
                        alertTipDialog(title, message);
                    }
                }
            }

            @Override
            public void onLoginRequired() {
                SwitchAccountActivity.launchLogin(Shadowsocks.this);
            }

            // Failures are ignored, so a missing notice never blocks the screen.
            @Override
            public void onFailed(int code, @NotNull String msg) {
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    protected void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_recharge:
                openSetMealActivity(3);
                break;
            case R.id.btn_setmeal:
                openSetMealActivity(10);
                break;
            case R.id.btn_user_center:
                UserCenterActivity.Companion.launch(this, false);
                break;
            case R.id.custom_float_button:
                onClickStart();
                break;
            case R.id.hot_website_layout:
                if (!this.isFinishing()) {
                    showHotWebsiteDialog();
                    MemberApi.extend_log(this, 9, "网址弹层");
                    AppUtil.statisticalEvent(this, String.valueOf(ApiProxy.INSTANCE.getUserId()), "70005");
                }
                break;
            case R.id.route_switch_layout:
                // 非会员且不允许选择线路时弹出会员Dialog
                if (!(ApiProxy.INSTANCE.isVip() || ConfigsHelper.INSTANCE.getRouterListAllowed())) {
                    showVIPDialog();
                } else {
                    startActivity(new Intent(this, RouteSwitchActivity.class));
                }
                break;
            case R.id.share_layout:
                showShare();
                break;
            default:
                break;
        }
    }

    //start 按钮点击
    private void onClickStart() {
        // The button toggles. A running tunnel is stopped. Otherwise connecting needs a current
        // profile, and a click with none does nothing.
        if (vpnIsRunning()) {
            VpnConnectedManager.getInstance().stop();
        } else {
            if (NodeManager.INSTANCE.currentProfile() != null)//启动vpn可用服务器成功
            {
                connectVpn();
            }
        }
    }

    //打开套餐界面
    private void openSetMealActivity(int jumpIndex) {
        SetMealActivity.Companion.launch(this, jumpIndex);
    }


    private void initAdvView() {
        defaultImg = findViewById(R.id.default_img);
        bannerLayout = findViewById(R.id.banner_layout);
    }


    private void statConnect(boolean connected) {

        // Reports only when connectNode started a timer that has not ended yet, so each attempt is
        // reported at most once. The reason is 0 for connected and 1 otherwise.
        if(timeRecord.hasStart()&& !timeRecord.isEnd()){
            final int reason;
            if (!connected) {
                reason = 1;
            } else {
                reason = 0;
            }
            // The elapsed time comes from timeRecord.end(), which closes this attempt's record
            // within the call.
            Stat.connect(this, NodeManager.INSTANCE.isNodeUserSelected(), reason,timeRecord.end(), Utils.ipv4ToInt32(NodeManager.INSTANCE.currentServerIp()));
        }
    }

    //连接选择的服务
    private void connectNode() {
        // The guards run in order: network first, then VPN permission, then whether the tunnel is
        // already running. The timer and connecting UI start only after all of them pass.
        autoConnected = true;
        if (!NetWorkUtils.isConnected(this)) {
            ToastUtils.showShort(getString(R.string.check_network));
            return;
        }
        // When permission is missing this returns false, and the flow resumes in onActivityResult
        // with REQUEST_CONNECT.
        if (!Premessions.hasVpnPermission(this, REQUEST_CONNECT)) return;
        if (vpnIsRunning()) return;
        showConnectingUI();
        timeRecord.start();
        ApiProxy.INSTANCE.connectNode(this, NodeManager.INSTANCE.getServerId(), new ApiProxy.RequestListener<BaseDataResponse<ConnectNodeResponse>>() {
            @Override
            public void onSuccess(@NotNull BaseDataResponse<ConnectNodeResponse> response) {
                final ConnectNodeResponse entity = response.getData();
                // A null node_info keeps the previously selected node, and onServerConnected still
                // starts the service.
                final ServerInfoData node = entity.getNode_info();
                if (node != null) {
                    NodeManager.INSTANCE.connectServer(node);
                }
                onServerConnected();
            }

            @Override
            public void onLoginRequired() {
                showDisconnectUI();
                stopService();
                timeRecord.end();
                SwitchAccountActivity.launchLogin(Shadowsocks.this);
            }

            @Override
            public void onFailed(int code, @NotNull String msg) {
                showDisconnectUI();
                // These two codes show the probation-expired dialog with the server message. Other
                // codes report a failed connect and toast the message.
                if (code == 200046 || code == 200024) {
                    alertProbationExpired(msg);
                } else {
                    statConnect(false);
                    ToastUtils.showShort(msg);
                }
            }
        });
    }

    private void onServerConnected() {
        //打开vpn
        MemberApi.extend_log(this, 7, "连接vpn");
        AppUtil.statisticalEvent(this, "", "70002");

        routeSwitchLayout.setClickable(true);
        updateVipState();
        updateLineDisplay();
        // serviceLoad updates the server id and asks the manager to connect. The resulting state
        // changes come back through ConnectHelper.
        serviceLoad();
    }

    private void getDomesticServer() {
        getDomesticServer(false);
    }

    /**
     * When onlyConnected is true (a VIP leaving a trial node), connectNode runs right after the
     * list loads. When false, the call goes through autoConnect, which obeys the preference and
     * the once-only flag.
     */
    private void getDomesticServer(boolean onlyConnected) {
        isLoadingNode = true;
        NodeManager.INSTANCE.updateNodeList(this, new ApiProxy.RequestListener<BaseDataResponse<List<ServerInfoData>>>() {
            @Override
            public void onSuccess(@NotNull BaseDataResponse<List<ServerInfoData>> response) {
                updateLineDisplay();
                // The 60 s refresh timer restarts on every successful load.
                startQueryNodeDisposable();
                endNodeLoading();
                if (onlyConnected) {
                    connectNode();
                } else {
                    autoConnect();
                }
            }

            @Override
            public void onLoginRequired() {
                stopService();
                nodeLayoutViewHolder.setNodeName(getString(R.string.smart_route), "");
                endNodeLoading();
                SwitchAccountActivity.launchSwitch(Shadowsocks.this);
            }

            @Override
            public void onFailed(int code, @NotNull String msg) {
                endNodeLoading();
                // The failure dialog appears only when no node list has ever loaded. A failed
                // refresh keeps the existing nodes.
                if (!NodeManager.INSTANCE.getNodeUpdated()) {
                    alertLoginFailed();
                }
            }
        });

    }

    private void endNodeLoading() {
        // The start dialog closes only once the VPN manager has initialised and the activity is
        // alive. Otherwise onChannelConnected closes it later.
        if (!isFinishing() && !isDestroyed() && VpnConnectedManager.getInstance().hasInit()) {
            dismissStartDialog();
        }

        isLoadingNode = false;
    }

    private void startQueryNodeDisposable() {
        // Any running timer is disposed first and the field nulled, so the check below passes and
        // the timer restarts fresh. It ticks at 0 and every 60 s on the main thread, and refreshes
        // only after nodes have loaded.
        stopQueryNodeDisposable();
        if (queryNodeDisposable == null) {
            queryNodeDisposable = Observable.interval(0, 60 * 1000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(@NonNull Long aLong) throws Exception {
                            if (NodeManager.INSTANCE.getNodeUpdated()) {
                                refreshNode();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    });
        }
    }

    public void stopQueryNodeDisposable() {
        // The field is nulled only when a live subscription is disposed. An already disposed one
        // stays referenced, which is why onResume also checks isDisposed.
        if (queryNodeDisposable != null && !queryNodeDisposable.isDisposed()) {
            queryNodeDisposable.dispose();
            queryNodeDisposable = null;
        }
    }

    private void refreshNode() {
        // Only VIPs refresh, and only with a selected server id other than -1.
        if (!ApiProxy.INSTANCE.isVip()) return;
        int serverId = NodeManager.INSTANCE.getServerId();
        if (serverId == -1) return;
        ApiProxy.INSTANCE.refreshNode(this, serverId, new ApiProxy.RequestListener<BaseDataResponse<RefreshNodeData>>() {
            @Override
            public void onSuccess(@NotNull BaseDataResponse<RefreshNodeData> response) {
                final RefreshNodeData nodeBean = response.getData();
                if (nodeBean != null) {
                    // The jam flag updates the route indicator. A non-null replacement node
                    // triggers switchNode, which reconnects if the tunnel is running.
                    setRouteNodeText(nodeBean.getJamFlag());
                }
                final ServerInfoData node = nodeBean != null ? nodeBean.getReplace() : null;
                if (node != null) {
                    onReplaceNode(node);
                }
            }

            @Override
            public void onFailed(int code, @NotNull String msg) {
                // This code stops the tunnel and shows the server message. Other failures, and
                // login-required, are ignored here.
                if (code == 200002) {
                    stopService();
                    ToastUtils.showShort(msg);
                }
            }

            @Override
            public void onLoginRequired() {

            }
        });
    }

    private void onReplaceNode(ServerInfoData node) {
        switchNode(node);
    }

    private void setRouteNodeText(ServerInfoData node) {
        if (node == null) return;
        setRouteNodeText(node.getJam_flag());
    }

    private void setRouteNodeText(int jamFlag) {
        nodeLayoutViewHolder.setNodeState(jamFlag);
    }

    @Override
    protected void onPause() {
        // Banner autoplay stops while paused. onResume restarts it once startup has completed.
        if (bannerManager != null) {
            bannerManager.stopBanner();
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while connected sends the task to the background instead of finishing, so onDestroy
        // does not run against a live tunnel.
        if (vpnIsRunning() && keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        // The isDownload preference is read, then cleared. When set, a version check is forced and
        // the resume continues. Otherwise an unchecked version starts the check, only if the start
        // dialog was not already up, and returns early so refreshes wait for startup to finish.
        boolean isDownload = SharedPreferencesUtils.getInstance().getPreferenceValue("isDownload", false);
        LogUtil.e("hcl", "isDownloadApp==" + isDownload);
        if (isDownload) {
            SharedPreferencesUtils.getInstance().setPreferenceValue("isDownload", false);
            updateHelper.versionCheck(0);
        } else if (!updateHelper.isVersionChecked()) {
            if (!showStartDialog()) {
                updateHelper.versionCheck(0);
            }
            return;
        }

        // The full refresh runs only after startup has loaded both user info and nodes. It
        // restarts a stopped timer, repaints the state, fetches notices with status 4, reloads
        // user info, restarts the banner and retries configs if they failed.
        if (updateUserInfo && NodeManager.INSTANCE.getNodeUpdated()) {//更新用户信息，可用，才弹窗
            ShadowsocksApplication.app.refreshContainerHolder();
            if (queryNodeDisposable == null || queryNodeDisposable.isDisposed()) {
                startQueryNodeDisposable();
            }
            connectionStateChanged(getConnectHelper().getState());
            getNotifyTips(4);
            updateUserInfo();
            if (bannerManager != null) {
                bannerManager.startBanner();
            }
            updateConfigs();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 重新设置 Intent 数据以便后期获取.
        setIntent(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_main1;
    }

    private void autoConnect() {
        // Fires only when the preference is on, no tunnel is running, the manager is initialised,
        // and no connect has been attempted on this activity. It is called from both
        // onChannelConnected and the node-list success, so whichever arrives second meets all
        // conditions.
        if (VpnPreference.INSTANCE.getAutoConnect() && !vpnIsRunning() && VpnConnectedManager.getInstance().hasInit() && !autoConnected) {
            connectVpn();
        }
    }


    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Dismissed directly, bypassing getStartDialog so a dialog is not created during teardown.
        if (startDialog != null) {
            startDialog.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
        // The manager is destroyed only when idle, so closing the screen leaves a running tunnel
        // up.
        if (!vpnIsRunning()) {//vpn没有连接
            VpnConnectedManager.getInstance().destroy();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        stopQueryNodeDisposable();
        ADManager.INSTANCE.removeBannerListener(this);
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult. resultCode = " + resultCode);

        if (requestCode == REQUEST_CONNECT) {
            // On a grant, vpnAuthorized is set for the website picker and connectNode is retried
            // after 500 ms, when the permission check should pass. On a denial, the route layout
            // and start button are reset.
            if (resultCode == RESULT_OK) {
                vpnAuthorized = true;
                handler.postDelayed(() -> connectNode(), 500);
            } else {
                routeSwitchLayout.setClickable(true);
                showDisconnectUI();
                VayLog.e(TAG, "Failed to start VpnService");
            }
        } else if (requestCode == SwitchAccountActivity.RESULT_LOGIN && !(updateUserInfo && NodeManager.INSTANCE.getNodeUpdated())) {
            // A login asked for before start-up had loaded user info and nodes: onResume has no
            // refresh to run then, so the chain starts again here with the new account.
            updateUserInfo();
        }
    }

    private void stopService() {
        if (vpnIsRunning()) {
            VpnConnectedManager.getInstance().stop();
        }
    }

    private void serviceLoad() {
        // The server id is updated before connect, so the manager uses the node currently selected
        // in NodeManager.
        NodeManager.INSTANCE.updateServerId();
        VpnConnectedManager.getInstance().connect();
    }

    private void showShare() {
        String shareUrl = ApiProxy.INSTANCE.getShareUrl();
        // An empty share URL makes the share button do nothing.
        if (!shareUrl.isEmpty()) {
            H5Activity.launch(this, getString(R.string.invite_friends), shareUrl);
        }
    }


    /**
     * Node switches posted on the bus are delivered on the main thread, because they touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchNode(ServerInfoData node) {
        switchNode(node);
    }

    private void switchNode(ServerInfoData node) {
        NodeManager.INSTANCE.switchServer(node);
        setRouteNodeText(node);
        nodeLayoutViewHolder.setNodeName((node.getServer_region()), node.getCountry_icon());
        ToastUtils.showShort(R.string.route_switch_successfully);
        LogUtil.d(TAG, "onSwitchNode");
        // If the tunnel is running it is stopped, and the service reloads after 1 s so the stop
        // can settle first. If idle, only the selection and label change.
        if (vpnIsRunning()) {
            VpnConnectedManager.getInstance().stop();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    serviceLoad();
                }
            }, 1 * 1000);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payReturn(PayReturnEvent event) {
        // On a payment return, every tracked prompt and the coupon dialog close, user info reloads
        // to pick up the new VIP status, and the VIP share prompt is offered.
        for (Dialog dialog : promptDialogs) {
            dialog.dismiss();
        }
        promptDialogs.clear();
        if (mCouponHelper != null) {
            mCouponHelper.dismissDialog();
        }
        updateUserInfo();
        alertVipShare();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUpdateInstall(InstallEvent event) {
        LogUtil.e("hcl", "获得消息");
        updateHelper.versionCheck(0);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void showAd(int adMode, @NotNull List<? extends AdPageData> list) {
        // Only mode 2 is handled. An empty list shows the default image and stops any banner.
        if (adMode != 2) return;
        if (list.isEmpty()) {
            findViewById(R.id.default_img).setVisibility(View.VISIBLE);
            if (bannerManager != null) {
                bannerManager.stopBanner();
            }
        } else {
            // bannerManager exists here because initFunction calls updateBannerData before
            // updateUserInfo, and the mode-2 request is made only after the user-info success that
            // follows.
            bannerManager.getMBanner().isAutoLoop(true);
            updateBannerData((List<AdPageData>) list);
        }
    }
}
