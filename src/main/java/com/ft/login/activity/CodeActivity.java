/*
 * Shows the QR code for a payment order and tracks whether the order has been paid. onCreate reads
 * the amount, code content, pay type, text and order id from the intent, fills the labels and
 * icon, and builds three result dialogs. showCodeView then renders the code into code.jpg on a
 * worker thread, and the main-thread handler loads that file into the ImageView. A five-second
 * timer and the pay button both call getOrder, which maps the server state to a dialog and posts
 * PayReturnEvent on success. The save button checks storage permission and writes a screenshot of
 * the page to external storage. onDestroy stops the timer, clears the handler, recycles the bitmap
 * and deletes the temporary file.
 */
package com.ft.login.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.ft.login.R;
import com.ft.login.activity.usercenter.SwitchAccountActivity;
import com.ft.login.api.ApiProxy;
import com.ft.login.base.BaseActivity;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.PayOrderData;
import com.ft.login.view.PromptDialog;
import com.github.shadowsocks.utils.ScreenShotTools;
import com.github.shadowsocks.utils.ToastUtils;
import com.github.shadowsocks.utils.ZGenerateTwoDimenCode;
import com.dorvanix.event.PayReturnEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

public class CodeActivity extends BaseActivity {
    /**
     * Holds the clip built on the QQ long-press before it is handed to clipboardManager.
     */
    private ClipData mClipData;
    private ClipboardManager clipboardManager;
    private TextView tv_money, tv_type_message, qq;
    private ImageView image_type;
    private ImageView twoDimenCode;
    private Button button_zf, button_save;
    /**
     * qrCode is the content encoded into the image, mPayType ("wxpay", "alipay", "ylpay" or
     * "jdpay") selects the label, icons and saved file name, and listid is the order id that
     * getOrder polls.
     */
    private String mPayType, qrCode = "", amount, text, listid;
    private Drawable resource;//返回首页Dialog里支付方式图标
    /**
     * Internal-storage file code.jpg: showCodeView writes it, the handler reads it and onDestroy
     * deletes it.
     */
    private File mTwoDimenCodeFile;
    /**
     * Guards saveFile against re-entry; it is false only while one saveFile call is running.
     */
    private boolean saveIdle = true;
    // 生成的二维码模式的回调码
    private static final int GENERATE_WX_TWOCODE_RESULT = 1;
    /**
     * Message codes sent when generation succeeds; handleMessage does not read msg.what, so all
     * four lead to the same decode.
     */
    private static final int GENERATE_ALI_TWOCODE_RESULT = 2;
    private static final int GENERATE_YL_TWOCODE_RESULT = 3;// 银联
    private static final int GENERATE_JD_TWOCODE_RESULT = 4;// 京东

    private Timer pollTimer;
    private Dialog successDialog, failDialog, inhandDialog;
    //二维码图标
    Bitmap bitmap;

    private LinearLayout linearlayout_back;

    /**
     * Packs the order details into an Intent under the same keys that onCreate reads back.
     */
    public static void launch(BaseActivity activity, String amount, String qrCode, String type,
                              String text, String listid, int from) {
        Intent intent = new Intent(activity, CodeActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("qrCode", qrCode);
        intent.putExtra("type", type);
        intent.putExtra("text", text);
        intent.putExtra("listid", listid);
        intent.putExtra("from", from);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_code_layout;
    }

    @Override
    protected int getPageId() {
        return 104;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTheme(this, true, 1);
        setTitleText(getString(R.string.confirm_order));

        linearlayout_back = findViewById(R.id.linearlayout_back);

        // 显示所需数据
        tv_money = findViewById(R.id.tv_money);
        tv_type_message = findViewById(R.id.tv_type_message);
        image_type = findViewById(R.id.image_type);
        twoDimenCode = findViewById(R.id.twoDimenCode);
        button_zf = findViewById(R.id.button_zf);
        button_save = findViewById(R.id.button_save);
        qq = findViewById(R.id.qq_1);

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // A long-press copies the fixed string "100000001" with label "Label" and shows a toast;
        // returning false leaves the long-click unconsumed.
        qq.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mClipData = ClipData.newPlainText("Label", "100000001");
                clipboardManager.setPrimaryClip(mClipData);
                ToastUtils.showShort(getString(R.string.copy_customer_service), R.color.or4,
                        getResources().getDrawable(R.drawable.button_white1_background));
                return false;
            }
        });


        // The activity itself is the listener for both buttons, and mOnClick below switches on
        // their ids.
        button_save.setOnClickListener(this);
        button_zf.setOnClickListener(this);

        if (getIntent() != null) {
            qrCode = getIntent().getStringExtra("qrCode");
            amount = getIntent().getStringExtra("amount");
            mPayType = getIntent().getStringExtra("type");
            listid = getIntent().getStringExtra("listid");
            text = getIntent().getStringExtra("text");

            tv_money.setText(amount);


            // mPayType must be non-null here, since equals is called on it. Each known type sets a
            // label prefix, a header image and the dialog icon; any other value leaves the label
            // unset and resource null.
            if (mPayType.equals("wxpay")) {
                tv_type_message.setText(getString(R.string.wxpay) + text);
                image_type.setBackgroundResource(R.mipmap.mycode_wx);
                resource = getResources().getDrawable(R.drawable.weixin_pay);
            } else if (mPayType.equals("alipay")) {
                tv_type_message.setText(getString(R.string.alipay) + text);
                image_type.setBackgroundResource(R.mipmap.mycode_alipay);
                resource = getResources().getDrawable(R.drawable.zhifubao_pay);
            } else if (mPayType.equals("ylpay")) {
                tv_type_message.setText(getString(R.string.ylpay) + text);
                image_type.setBackgroundResource(R.mipmap.mycode_yl);
                resource = getResources().getDrawable(R.mipmap.yl_icon);
            } else if (mPayType.equals("jdpay")) {
                tv_type_message.setText(getString(R.string.jdpay) + text);
                image_type.setBackgroundResource(R.mipmap.mycode_jd);
                resource = getResources().getDrawable(R.mipmap.jd_icon);
            } else if (mPayType.equals("qqpay")) {
            }

        }

        //支付成功(返回Dialog)
        successDialog = PromptDialog.promptPayConfirmDialog(this,
                resource,
                false,
                getString(R.string.pay_success),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(CodeActivity.this, Shadowsocks.class);
                        startActivity(intent);
                        finish();
                    }
                });
        //支付失败(返回Dialog)
        failDialog = PromptDialog.promptPayConfirmDialog(this,
                resource,
                false,
                getString(R.string.payment_failed),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        //未完成支付
        inhandDialog = PromptDialog.promptPayConfirmDialog(this,
                resource,
                false,
                getString(R.string.payment_is_not_completed),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        // Must be set before showCodeView, because the worker thread writes to this file.
        mTwoDimenCodeFile = new File(getFilesDir() + File.separator + "code.jpg");
        // 显示二维码
        showCodeView();

        // Same five-second schedule starting now, without an isLoading check. Success does not
        // cancel this timer, so the dialog guard in getOrder is what stops repeated dialogs.
        pollTimer = new Timer(true);
        //定时任务：5秒
        pollTimer.schedule(new TimerTask() {
            public void run() {
                getOrder(1);
            }
        }, new Date(), 5 * 1000);
    }

    // 生成二维码图片并显示
    private void showCodeView() {
        // Code generation and the file write run off the UI thread; only the result notice goes
        // back through handler, taken now since onDestroy clears the field while the worker may
        // still be running.
        final Handler handler = this.handler;
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Each known type makes the same call: qrCode encoded at the ImageView's layout
                // width and height, written to mTwoDimenCodeFile. For any other type generateRet
                // stays false, so no message is sent and the image stays empty.
                boolean generateRet = false;
                if (mPayType.equals("wxpay")) {
                    generateRet = ZGenerateTwoDimenCode
                            .generate(
                                    qrCode,
                                    twoDimenCode
                                            .getLayoutParams().width,
                                    twoDimenCode
                                            .getLayoutParams().height,
                                    null,
                                    mTwoDimenCodeFile);
                } else if (mPayType.equals("alipay")) {
                    generateRet = ZGenerateTwoDimenCode
                            .generate(
                                    qrCode,
                                    twoDimenCode
                                            .getLayoutParams().width,
                                    twoDimenCode
                                            .getLayoutParams().height,
                                    null,
                                    mTwoDimenCodeFile);
                } else if (mPayType.equals("ylpay")) {
                    generateRet = ZGenerateTwoDimenCode
                            .generate(
                                    qrCode,
                                    twoDimenCode
                                            .getLayoutParams().width,
                                    twoDimenCode
                                            .getLayoutParams().height,
                                    null,
                                    mTwoDimenCodeFile);
                } else if (mPayType.equals("jdpay")) {
                    generateRet = ZGenerateTwoDimenCode
                            .generate(
                                    qrCode,
                                    twoDimenCode
                                            .getLayoutParams().width,
                                    twoDimenCode
                                            .getLayoutParams().height,
                                    null,
                                    mTwoDimenCodeFile);
                }

                // A message is sent only when generation succeeded; the what code picked per type
                // does not change what the handler does.
                if (generateRet && mPayType.equals("wxpay")) {
                    Message message = new Message();
                    message.what = GENERATE_WX_TWOCODE_RESULT;
                    handler.sendMessage(message);
                } else if (generateRet
                        && mPayType.equals("alipay")) {
                    Message message = new Message();
                    message.what = GENERATE_ALI_TWOCODE_RESULT;
                    handler.sendMessage(message);
                } else if (generateRet
                        && mPayType.equals("ylpay")) {
                    Message message = new Message();
                    message.what = GENERATE_YL_TWOCODE_RESULT;
                    handler.sendMessage(message);
                } else if (generateRet
                        && mPayType.equals("jdpay")) {
                    Message message = new Message();
                    message.what = GENERATE_JD_TWOCODE_RESULT;
                    handler.sendMessage(message);
                }
            }
        }).start();

    }

    @Override
    protected void mOnClick(View v) {
        // Save starts the permission check and screenshot. Pay asks for the order state once with
        // subType 0, so the pending dialog, login redirect and error toast are all enabled.
        switch (v.getId()) {
            case R.id.button_save:
                // 保存二维码图片
                saveFileWithPermission();
                break;
            case R.id.button_zf:
                getOrder(0);
                break;
        }
    }


    /**
     * 获取订单的当前支付状态
     *
     * @param subType 0 正式调用 1定时任务调用
     */
    private void getOrder(final int subType) {

        // With no order id neither the timer nor the pay button makes a request.
        if (TextUtils.isEmpty(listid)) {
            return;
        }
        // Any visible result dialog blocks new requests, including the pending one after a manual
        // check, until it is dismissed.
        if (failDialog.isShowing() || inhandDialog.isShowing() || successDialog.isShowing()) {
            return;
        }

        ApiProxy.INSTANCE.getOrder(
                this,
                listid,
                new ApiProxy.RequestListener<BaseDataResponse<PayOrderData>>() {
                    @Override
                    public void onSuccess(@NotNull BaseDataResponse<PayOrderData> response) {

                        // statPV() runs on every successful response, including each timer tick.
                        statPV();

                        PayOrderData data = response.getData();

                        if (null != data) {
                            // States 1 and 4 show failDialog and 3 shows successDialog. State 2
                            // shows inhandDialog only for subType 0; e.g. state 2 on a timer tick
                            // shows nothing, while the same state after tapping pay shows the
                            // pending dialog.
                            if (data.getState() == 1) {
                                failDialog.show();
                            } else if (data.getState() == 2) {
                                if (subType != 1) inhandDialog.show();
                            } else if (data.getState() == 3) {
                                successDialog.show();

                                // Tells EventBus subscribers that payment finished; later ticks
                                // are then skipped by the showing-dialog guard.
                                EventBus.getDefault().post(new PayReturnEvent());
                            } else if (data.getState() == 4) {
                                failDialog.show();
                            }
                        }
                    }

                    @Override
                    public void onLoginRequired() {
                        // Only a manual check redirects to login: this page finishes and the login
                        // screen is launched from it.
                        if (subType != 1) {
                            finish();
                            SwitchAccountActivity.launchLogin(CodeActivity.this);
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, @NotNull String message) {
                        if (subType != 1) ToastUtils.showShort(message);
                    }
                });

    }

    /**
     * A Handler built with no Looper argument binds to the creating thread, here the main thread
     * during construction, so the ImageView is touched on the UI thread. It decodes the code file
     * whatever msg.what is and keeps the Bitmap in the field so onDestroy can recycle it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            bitmap = BitmapFactory.decodeFile(mTwoDimenCodeFile

                    .getAbsolutePath());
            twoDimenCode.setImageBitmap(bitmap);
        }
    };

    /**
     * 动态申请文件读写权限
     */
    public void saveFileWithPermission() {
        // From API 23 write access must be granted at runtime; below that it counts as granted.
        // Without it, read and write are requested with code 200, and onRequestPermissionsResult
        // retries saveFile.
        boolean granted = false;
        if (Build.VERSION.SDK_INT > 22) {
            granted = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        } else {
            granted = true;
        }
        if (granted) {
            saveFile();
        } else if (Build.VERSION.SDK_INT > 22) {
            String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, perms, 200);
        }
    }

    private boolean ExistSDCard() {
        // True only when the external storage state is exactly MEDIA_MOUNTED.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    // 保存二维码图片
    private void saveFile() {


        // Both buttons are disabled and hidden just before the screenshot is taken; the height of
        // linearlayout_back is passed to the screenshot helper.
        if (saveIdle) {
            saveIdle = false;
            button_save.setEnabled(false);
            button_zf.setEnabled(false);
            button_save.setVisibility(View.INVISIBLE);
            button_zf.setVisibility(View.INVISIBLE);

            final Bitmap bitmap = ScreenShotTools.takeScreenShot_NoTitle(this, linearlayout_back.getHeight());

            // The write is posted to a main-thread Handler and runs after saveFile returns, so the
            // block at the end restores the buttons and guard before the file is written. A null
            // screenshot means nothing is saved and no toast is shown.
            new Handler().post(new Runnable() {
                public void run() {
                    if (bitmap != null) {
                        try {
                            String fileName = "";

                            //获取SD卡是否存在
                            boolean sdCardExist = ExistSDCard();
                            if (sdCardExist) {
                                String path = Environment.getExternalStorageDirectory().getPath();

                                // Names use whole seconds since the epoch, e.g. "wxpay" at
                                // 1234567890 s gives <external root>/weixin1234567890.jpg. Any
                                // other type leaves fileName empty, and opening that path throws
                                // FileNotFoundException, which shows the file_not_found toast.
                                String nowSeconds = System.currentTimeMillis() / 1000 + "";
                                if (mPayType.equals("wxpay")) {
                                    fileName = path + File.separator + "weixin"
                                            + nowSeconds + ".jpg";
                                } else if (mPayType.equals("alipay")) {
                                    fileName = path + File.separator + "alipay"
                                            + nowSeconds + ".jpg";
                                } else if (mPayType.equals("ylpay")) {
                                    fileName = path + File.separator + "ylpay"
                                            + nowSeconds + ".jpg";
                                } else if (mPayType.equals("jdpay")) {
                                    fileName = path + File.separator + "jdpay"
                                            + nowSeconds + ".jpg";
                                }
                            } else {//不存在SD卡则提示保存失败
                                ToastUtils.showShort(getString(R.string.failed_to_save), R.color.or4,
                                        getResources().getDrawable(R.drawable.button_white1_background));
                                return;
                            }
                            File file = new File(fileName);

                            FileOutputStream out = new FileOutputStream(file);
                            // The bitmap is compressed at quality 100, and the stream is flushed
                            // and closed before the file is registered with the media store.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();
                            // A failed MediaStore insert is swallowed, so the scan broadcast and
                            // the success toast still happen.
                            try {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
                                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            } catch (Exception e) {
                            }
                            // Asks the media scanner to index the new file so that galleries can
                            // list it.
                            Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                            scanIntent.setData(Uri.fromFile(file));
                            sendBroadcast(scanIntent);
                            ToastUtils.showShort(getString(R.string.saved_successfully), R.color.or4,
                                    getResources().getDrawable(R.drawable.button_white1_background));
                        } catch (FileNotFoundException e) {
                            ToastUtils.showShort(getString(R.string.file_not_found), R.color.or4,
                                    getResources().getDrawable(R.drawable.button_white1_background));
                            e.printStackTrace();
                        } catch (IOException e) {
                            ToastUtils.showShort(getString(R.string.save_error), R.color.or4,
                                    getResources().getDrawable(R.drawable.button_white1_background));
                            e.printStackTrace();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            ToastUtils.showShort(getString(R.string.image_save_failed), R.color.or4,
                                    getResources().getDrawable(R.drawable.button_white1_background));
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showShort(getString(R.string.image_save_failed), R.color.or4,
                                    getResources().getDrawable(R.drawable.button_white1_background));
                        }
                    }
                }
            });

            // Restores the buttons and clears the re-entry guard, so another save can start.
            button_save.setVisibility(View.VISIBLE);
            button_zf.setVisibility(View.VISIBLE);
            saveIdle = true;
            button_save.setEnabled(true);
            button_zf.setEnabled(true);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Each dialog that still reports showing is dismissed and shown again on resume, so it is
        // displayed anew over the resumed window.
        if (null != successDialog && successDialog.isShowing()) {
            successDialog.dismiss();
            successDialog.show();
        }

        if (null != failDialog && failDialog.isShowing()) {
            failDialog.dismiss();
            failDialog.show();
        }
        if (null != inhandDialog && inhandDialog.isShowing()) {
            inhandDialog.dismiss();
            inhandDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops any code-ready message queued so far. A worker still running sends to the handler
        // it took at its start, so clearing the field cannot make it throw.
        if (handler != null) {
            // 清空handler上所有的message
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // Stops further polling once the activity is gone.
        if (null != pollTimer) {
            pollTimer.cancel();
            pollTimer = null;
        }
        // A result dialog still showing goes with the page, so its window does not outlive it.
        successDialog.dismiss();
        failDialog.dismiss();
        inhandDialog.dismiss();
        // Frees the displayed code bitmap and removes the temporary code.jpg from internal
        // storage.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        if (mTwoDimenCodeFile != null && mTwoDimenCodeFile.exists()) {
            mTwoDimenCodeFile.delete();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request 200 is handled. grantResults[0] belongs to the read permission, the first
        // one requested, and a grant there retries saveFile.
        if (requestCode == 200) {
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveFile();
            } else {
                ToastUtils.showShort(getString(R.string.permission_denied), R.color.or4,
                        getResources().getDrawable(R.drawable.button_white1_background));
            }
        }
    }
}
