/*
 * Forms the common base for the app's screens. onCreate runs a fixed sequence: it turns night mode
 * off, sets the fullscreen layout flag, registers with ExitAppUtils, may switch to English, reads
 * the "from" extra, starts the page timer, inflates getLayoutId and wires the title back button.
 * Clicks are dispatched centrally: title_back sends a simulated BACK key so each screen's own back
 * handling applies, and all other views go to mOnClick. Page-view stats are reported once per
 * timer, either with a duration or, on destroy, with -1. A lazily created progress dialog is also
 * provided.
 */
package com.ft.login.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.ft.login.R;
import com.ft.login.stat.Stat;
import com.ft.login.stat.TimeRecord;
import com.ft.login.view.PromptDialog;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.ExitAppUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public abstract class BaseActivity extends Activity implements View.OnClickListener {

    /**
     * Times the page for stats; once it has ended, isEnd makes statPV and statFailedPV return
     * early, so a page is reported at most once.
     */
    private final TimeRecord timeRecord = new TimeRecord();
    private int from = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        ExitAppUtils.getInstance().addActivity(this);
        // parseInt throws for a non-numeric source, and the catch lets the screen open in the
        // device language.
        try {
            int source = Integer.parseInt(Constants.EXTEND_SOURCE);
            // The locale is changed before setContentView, so the layout inflated below already
            // uses the English strings.
            if (source == 41 || source == 73) {
                setLanguage("en");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        from = getIntent().getIntExtra("from", 0);
        // Timing starts only for subclasses that override getPageId with a positive id.
        if (getPageId() > 0) {
            startTimeRecord();
        }
        setContentView(getLayoutId());
        // Runs after setContentView because it looks up views; a subclass overriding it must call
        // super to keep title_back wired.
        initViews();
    }

    protected void initViews() {
        ImageView image = findViewById(R.id.title_back);
        if (image != null) {
            image.setOnClickListener(this);
        }
    }

    protected int getFrom() {
        return from;
    }

    protected abstract int getLayoutId();

    protected abstract void mOnClick(View view);

    protected int getPageId() {
        return 0;
    }

    protected final void startTimeRecord() {
        timeRecord.start();
    }

    protected final void statPV() {
        if (getPageId() <= 0 || timeRecord.isEnd()) {
            return;
        }
        Stat.showPage(this, getPageId(), from, timeRecord.end());
    }

    protected void statFailedPV() {
        if (getPageId() <= 0 || timeRecord.isEnd()) {
            return;
        }
        // Ends the timer so a later statPV or statFailedPV does nothing, and reports -1 instead of
        // a duration.
        timeRecord.end();
        Stat.showPage(this, getPageId(), from, -1L);
    }

    private void setLanguage(String languageToLoad) {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        Locale locale = new Locale(languageToLoad);
        // setDefault changes the locale for the whole process, not just this activity.
        Locale.setDefault(locale);
        if ("en".equals(languageToLoad)) {
            conf.locale = Locale.ENGLISH;
        } else {
            conf.locale = Locale.getDefault();
        }
        resources.updateConfiguration(conf, dm);
    }

    /**
     * Applies only from API 23. A toolBarColor of 0 first resets the flags to layout-fullscreen
     * and makes the status bar transparent. The light status bar bit is then set with OR or
     * cleared with AND-NOT, which keeps the other visibility flags.
     */
    public static void setStatusBarTheme(Activity context, boolean isLight, int toolBarColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (toolBarColor == 0) {
                context.getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                context.getWindow().setStatusBarColor(0);
            }

            int windowColor = context.getWindow().getDecorView().getSystemUiVisibility();
            context.getWindow().getDecorView()
                    .setSystemUiVisibility(isLight ? windowColor | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            : windowColor & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    protected void fullScreen() {
        // requestWindowFeature must run before setContentView, so a subclass has to call this
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void setTitleText(String title) {
        TextView titleDiplay = findViewById(R.id.title_text);
        if (titleDiplay != null) {
            titleDiplay.setText(title);
        }
    }

    protected void hideBackButton() {
        // Assumes the layout has title_back; without it findViewById returns null and this throws.
        findViewById(R.id.title_back).setVisibility(View.GONE);
    }

    protected void showRightButton() {
        // Assumes the layout has iv_right_btn; its clicks reach mOnClick through onClick.
        View rightBtn = findViewById(R.id.iv_right_btn);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.title_back) {
            // The key is sent from a new thread because Instrumentation's synchronous key
            // injection cannot run on the main thread. The BACK event then reaches the activity's
            // onBackPressed, so overrides such as moveTaskToBack still apply.
            new Thread() {
                public void run() {
                    try {
                        Instrumentation inst = new Instrumentation();
                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            mOnClick(view);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A progress dialog still showing goes with the activity, so its window does not leak.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
        // Reports a failed view only when statPV has not already ended the timer.
        statFailedPV();
    }

    private Dialog progressDialog;

    /**
     * The dialog is built once per activity and reused, so endProgress before any showProgress
     * still creates it before dismissing it.
     */
    private Dialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.edit_AlertDialog_style);
            PromptDialog.startDialog(this, progressDialog, false, "", false);
        }
        return progressDialog;
    }

    public void showProgress() {
        getProgressDialog().show();
    }

    public void endProgress() {
        getProgressDialog().dismiss();
    }
}
