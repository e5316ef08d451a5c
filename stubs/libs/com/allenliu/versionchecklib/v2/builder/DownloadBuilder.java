// Stand-in for the version-check library (com.allenliu.versionchecklib.v2.builder.DownloadBuilder): one
// upgrade mission. It shows the app's upgrade dialog; its confirm button (id versionchecklib_version_dialog_commit)
// downloads the URL with OkHttp into the app's cache dir, showing the app's progress dialog and reporting to the
// app's APKDownloadListener; its cancel button (id versionchecklib_version_dialog_cancel) or a cancelled dialog
// calls the OnCancelListener. Buttons the app already gave a click listener keep it.
package com.allenliu.versionchecklib.v2.builder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.allenliu.versionchecklib.callback.APKDownloadListener;
import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.callback.CustomDownloadingDialogListener;
import com.allenliu.versionchecklib.v2.callback.CustomVersionDialogListener;
import com.allenliu.versionchecklib.v2.callback.OnCancelListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs one upgrade mission and keeps the checker's list of running missions current:
 * executeMission adds it, and finish removes it when the dialog is cancelled or the download ends.
 * Without a version dialog listener, the download starts at once; otherwise the two buttons are
 * found by resource entry name anywhere in the dialog's view tree. The download streams on
 * OkHttp's thread into a ".part" file beside the target and renames it only after the whole body
 * is read. Progress, success and failure are posted to the main thread, where each is dropped once
 * cancel has set the cancelled flag.
 */
public class DownloadBuilder {
    private static final String TAG = "AllenVersionChecker";
    private static final String ID_COMMIT = "versionchecklib_version_dialog_commit";
    private static final String ID_CANCEL = "versionchecklib_version_dialog_cancel";

    private final UIData uiData;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean showNotification = true;
    private boolean forceRedownload;
    private String apkName;
    private CustomVersionDialogListener versionDialogListener;
    private OnCancelListener onCancelListener;
    private CustomDownloadingDialogListener downloadingDialogListener;
    private APKDownloadListener apkDownloadListener;

    private Context context;
    private Dialog versionDialog;
    private Dialog downloadingDialog;
    private Call call;
    private volatile boolean cancelled;

    public DownloadBuilder(UIData uiData) {
        this.uiData = uiData;
    }

    /** This stand-in never posts a notification; the flag is kept only. */
    public DownloadBuilder setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
        return this;
    }

    /** When false, a file already downloaded under the same name is handed over without downloading again. */
    public DownloadBuilder setForceRedownload(boolean forceRedownload) {
        this.forceRedownload = forceRedownload;
        return this;
    }

    public DownloadBuilder setApkName(String apkName) {
        this.apkName = apkName;
        return this;
    }

    public DownloadBuilder setCustomVersionDialogListener(CustomVersionDialogListener listener) {
        this.versionDialogListener = listener;
        return this;
    }

    public DownloadBuilder setOnCancelListener(OnCancelListener listener) {
        this.onCancelListener = listener;
        return this;
    }

    public DownloadBuilder setCustomDownloadingDialogListener(CustomDownloadingDialogListener listener) {
        this.downloadingDialogListener = listener;
        return this;
    }

    public DownloadBuilder setApkDownloadListener(APKDownloadListener listener) {
        this.apkDownloadListener = listener;
        return this;
    }

    /** Shows the upgrade dialog (or, without one, starts the download at once). Call on the main thread. */
    public void executeMission(Context context) {
        this.context = context;
        AllenVersionChecker.getInstance().register(this, true);
        if (versionDialogListener == null) {
            startDownload();
            return;
        }
        versionDialog = versionDialogListener.getCustomVersionDialog(context, uiData);
        View root = versionDialog.getWindow().getDecorView();
        View commit = findByEntryName(root, ID_COMMIT);
        View cancel = findByEntryName(root, ID_CANCEL);
        if (commit != null && !commit.hasOnClickListeners()) {
            commit.setOnClickListener(v -> {
                versionDialog.dismiss();
                startDownload();
            });
        }
        if (cancel != null && !cancel.hasOnClickListeners()) {
            cancel.setOnClickListener(v -> versionDialog.cancel());
        }
        versionDialog.setOnCancelListener(dialog -> {
            finish();
            if (onCancelListener != null) {
                onCancelListener.onCancel();
            }
        });
        if (isShowable()) {
            versionDialog.show();
        }
    }

    /** Closes the dialogs and stops the download; no listener is called. */
    public void cancel() {
        cancelled = true;
        if (call != null) {
            call.cancel();
        }
        mainHandler.post(() -> {
            dismiss(versionDialog);
            dismiss(downloadingDialog);
        });
    }

    private void startDownload() {
        String url = uiData.getDownloadUrl();
        String name = apkName != null && !apkName.isEmpty() ? apkName : fileNameOf(url);
        final File target = new File(context.getCacheDir(), name);
        if (!forceRedownload && target.isFile() && target.length() > 0) {
            Log.i(TAG, "already downloaded: " + target);
            finish();
            if (apkDownloadListener != null) {
                apkDownloadListener.onDownloadSuccess(target);
            }
            return;
        }
        if (downloadingDialogListener != null) {
            downloadingDialog = downloadingDialogListener.getCustomDownloadingDialog(context, 0, uiData);
            if (isShowable()) {
                downloadingDialog.show();
            }
        }
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.e(TAG, "bad download url: " + url, e);
            onFail();
            return;
        }
        Log.i(TAG, "downloading " + url + " to " + target);
        call = new OkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                Log.e(TAG, "download failed: " + url, e);
                mainHandler.post(DownloadBuilder.this::onFail);
            }

            @Override
            public void onResponse(Call c, Response response) {
                File part = new File(target.getPath() + ".part");
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = body.contentLength();
                    long done = 0;
                    int lastProgress = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                int progress = (int) (done * 100 / total);
                                if (progress != lastProgress) {
                                    lastProgress = progress;
                                    mainHandler.post(() -> onProgress(progress));
                                }
                            }
                        }
                    }
                    if (target.exists() && !target.delete() || !part.renameTo(target)) {
                        throw new IOException("cannot write " + target);
                    }
                    if (lastProgress != 100) {
                        mainHandler.post(() -> onProgress(100));
                    }
                    mainHandler.post(() -> onSuccess(target));
                } catch (IOException e) {
                    Log.e(TAG, "download failed: " + url, e);
                    part.delete();
                    mainHandler.post(DownloadBuilder.this::onFail);
                }
            }
        });
    }

    private void onProgress(int progress) {
        if (cancelled) {
            return;
        }
        if (downloadingDialog != null && downloadingDialogListener != null) {
            downloadingDialogListener.updateUI(downloadingDialog, progress, uiData);
        }
        if (apkDownloadListener != null) {
            apkDownloadListener.onDownloading(progress);
        }
    }

    private void onSuccess(File file) {
        if (cancelled) {
            return;
        }
        finish();
        dismiss(downloadingDialog);
        if (apkDownloadListener != null) {
            apkDownloadListener.onDownloadSuccess(file);
        }
    }

    private void onFail() {
        if (cancelled) {
            return;
        }
        finish();
        dismiss(downloadingDialog);
        if (apkDownloadListener != null) {
            apkDownloadListener.onDownloadFail();
        }
    }

    private void finish() {
        AllenVersionChecker.getInstance().register(this, false);
    }

    private boolean isShowable() {
        return !(context instanceof Activity) || !((Activity) context).isFinishing();
    }

    private static void dismiss(DialogInterface dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // the window was already gone
            }
        }
    }

    private static String fileNameOf(String url) {
        String last = android.net.Uri.parse(url == null ? "" : url).getLastPathSegment();
        return last == null || last.isEmpty() ? "update.apk" : last;
    }

    /** Finds a view in the tree whose id has the given resource entry name, whatever package the id is in. */
    private static View findByEntryName(View view, String entryName) {
        int id = view.getId();
        if (id != View.NO_ID) {
            try {
                if (entryName.equals(view.getResources().getResourceEntryName(id))) {
                    return view;
                }
            } catch (Resources.NotFoundException ignored) {
                // an id made in code has no name
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByEntryName(group.getChildAt(i), entryName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
