/*
 * Collects a feedback form (a typed category, detail text, a contact value and up to five picked
 * images) and submits it. The text watchers and radio clicks update a shared Flags object that
 * decides whether the submit button is enabled. On submit, any selected images are first uploaded
 * through UploadHelper, and the name it returns is passed to ApiProxy.commitFeedback. The image
 * picker is opened only after the read-storage check passes, and its result rebuilds
 * selectedPhotos, which the horizontal list adapter displays. uploadFinished restores the buttons
 * and dialog after every upload or commit outcome.
 */
package com.ft.login.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.ft.login.R;
import com.ft.login.activity.adapter.PhoneImgAdapter;
import com.ft.login.activity.helper.UploadHelper;
import com.ft.login.activity.usercenter.SwitchAccountActivity;
import com.ft.login.api.ApiProxy;
import com.ft.login.base.BaseActivity;
import com.ft.login.bean.BaseJsonResponse;
import com.ft.login.bean.PhoneImgInfoData;
import com.ft.login.utils.EditTextHelper;
import com.ft.login.view.AlphaButton;
import com.ft.login.view.HorizontalListView;
import com.ft.login.view.PromptDialog;
import com.github.shadowsocks.utils.ToastUtils;
import com.xzh.imagepicker.ImagePicker;
import com.xzh.imagepicker.bean.MediaFile;
import com.xzh.imagepicker.utils.PermissionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FeedbackActivity extends BaseActivity {

    public static String TAG = "FeedbackActivity";

    private static final int REQUEST_SELECT_IMAGES_CODE = 1;
    private static final int REQUEST_PERMISSION_STORAGE_CODE = 3;
    private static final int TYPE_SPEED = 4;
    private static final int TYPE_RECHARGE = 5;
    private static final int TYPE_OTHER = 3;

    /**
     * Holds one of the TYPE_ constants once a radio is clicked; until then it stays -1, and
     * hasType stays false, so submit cannot be enabled.
     */
    private int selectedType = -1;
    private AlphaButton title_submit_bu;
    private AlphaButton clear_btn;
    private PhoneImgAdapter phoneAdapter;
    /*UI Component*/
    private Dialog dia, promptDia;

    private EditText advise_et;
    private EditText contact_et;
    private AlphaButton select_img_btn;
    private HorizontalListView upload_img_lv;
    /**
     * Ordered list backing the thumbnail adapter. Each item's id is kept equal to its index, and
     * the list never holds more than five entries.
     */
    public LinkedList<PhoneImgInfoData> selectedPhotos = new LinkedList<>();
    public LinkedList<PhoneImgInfoData> uploadPhotos = new LinkedList<>();
    /**
     * Single source of truth for submit enablement; every listener writes one field and then
     * re-reads isEnabled().
     */
    private final Flags flags = new Flags();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.user_feedback));
        promptDia = new Dialog(this, R.style.edit_AlertDialog_style);
        findViewById(R.id.title_submit_bu).setOnClickListener(this);
        title_submit_bu = findViewById(R.id.title_submit_bu);
        advise_et = findViewById(R.id.advise_et);
        contact_et = findViewById(R.id.contact_et);
        select_img_btn = findViewById(R.id.select_img_btn);
        clear_btn = findViewById(R.id.clear_btn);
        clear_btn.setVisibility(View.GONE);
        upload_img_lv = findViewById(R.id.upload_img_lv);
        select_img_btn.setOnClickListener(this);
        clear_btn.setOnClickListener(this);

        advise_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text counts as detail, so whitespace alone is enough to satisfy
                // this flag.
                flags.hasDetail = !editable.toString().isEmpty();
                title_submit_bu.setEnabled(flags.isEnabled());
            }
        });

        contact_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Contact validity is recomputed on every edit, so clearing a valid contact
                // disables submit again.
                checkContact(editable.toString());
            }
        });
        dia = new Dialog(this, R.style.edit_AlertDialog_style);
        String content = getString(R.string.committing);
        // Prepares the "committing" dialog once here; the submit click only calls show() on it,
        // and uploadFinished dismisses it.
        PromptDialog.startDialog(this, dia, false, content, false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    private void checkContact(String account) {
        flags.hasContact = EditTextHelper.INSTANCE.checkContact(account);
        title_submit_bu.setEnabled(flags.isEnabled());
    }

    @Override
    protected void mOnClick(View v) {

        switch (v.getId()) {
            case R.id.title_submit_bu:
                dia.show();
                // Disables submit before the asynchronous work starts so a second tap cannot send
                // a duplicate; uploadFinished or the commit callbacks set it again.
                title_submit_bu.setEnabled(false);
                onClickSubmit();
                break;
            case R.id.select_img_btn:
                // The five-image cap is repeated in uploadFinished and in the picker's
                // setImageMaxCount, so all three must change together.
                if (selectedPhotos.size() >= 5) {
                    ToastUtils.showShort(getString(R.string.upload_limit));
                    return;
                }
                // Disabled until onActivityResult (or a refused permission) re-enables it, so
                // repeated taps cannot open several pickers.
                select_img_btn.setEnabled(false);
                checkPermission();
                break;
            case R.id.del_iv:
                // The delete view carries its PhoneImgInfoData as the tag; a view without a tag is
                // ignored.
                PhoneImgInfoData tag = (PhoneImgInfoData) v.getTag();
                if (tag == null) {
                    return;
                }
                selectedPhotos.remove(tag);
                if (selectedPhotos.size() == 0) {
                    upload_img_lv.setVisibility(View.GONE);
                }
                // Renumbers the remaining items so ids match positions again: removing id 1 from
                // [0,1,2] leaves two items relabelled 0 and 1.
                for (int i = 0; i < selectedPhotos.size(); ++i) {
                    selectedPhotos.get(i).setId(i);
                }
                phoneAdapter.notifyDataSetChanged();
                if (selectedPhotos.size() == 0) {
                    clear_btn.setVisibility(View.GONE);
                }
                break;
            case R.id.clear_btn:
                clear_btn.setVisibility(View.GONE);
                selectedPhotos.clear();
                phoneAdapter.notifyDataSetChanged();
                if (selectedPhotos.size() == 0) {
                    upload_img_lv.setVisibility(View.GONE);
                }
                break;
            case R.id.radio_speed:
                selectedRadioType(TYPE_SPEED);
                break;
            case R.id.radio_recharge:
                selectedRadioType(TYPE_RECHARGE);
                break;
            case R.id.radio_other:
                selectedRadioType(TYPE_OTHER);
                break;
            case R.id.title_back:
                this.finish();
                break;
        }
    }

    private void onClickSubmit() {
        // With no photos selected, feedback is committed directly with a null file name. It is
        // also committed directly when the selected count equals the uploadPhotos count.
        if (selectedPhotos.size() == 0 || selectedPhotos.size() == uploadPhotos.size()) {
            feedbacksCommit(null);
            return;
        }

        List<File> files = new ArrayList<>();
        for (PhoneImgInfoData info : selectedPhotos) {
            files.add(new File(info.getPath()));
        }

        // Uploads all selected files in one call. On success the returned name becomes the
        // fileName of the feedback commit. On failure a toast is shown and uploadFinished restores
        // the UI without committing.
        new UploadHelper().uploadFiles(this, 1, files, (name) -> {
            Log.e(TAG, "upload multiple files success, file name:" + name);
            feedbacksCommit(name);
            return null;
        }, (code, message) -> {
            Log.e(TAG, "upload multiple files failed, code: " + code + ", message: " + message);
            ToastUtils.showShort(R.string.failed_to_upload);
            uploadFinished();
            return null;
        });
    }

    private void selectedRadioType(int value) {
        selectedType = value;
        flags.hasType = true;
        title_submit_bu.setEnabled(flags.isEnabled());
    }

    private void feedbacksCommit(String fileName) {
        String content = advise_et.getText().toString();
        String contact = contact_et.getText().toString();

        // Sends the category, detail text, contact and optional file name. All three outcomes call
        // uploadFinished first to dismiss the progress dialog.
        ApiProxy.INSTANCE.commitFeedback(this, selectedType, content, contact, fileName, new ApiProxy.RequestListener<BaseJsonResponse>() {
            @Override
            public void onSuccess(@NotNull BaseJsonResponse json) {
                uploadFinished();
                // After success, submit stays enabled until the user confirms this prompt, which
                // closes the activity.
                PromptDialog.promptConfirmDialog(FeedbackActivity.this, getString(R.string.submitted), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FeedbackActivity.this.finish();
                    }
                });
            }

            @Override
            public void onLoginRequired() {
                uploadFinished();
                // uploadFinished forces submit on, so it is set back to the real form state here;
                // for example, an empty contact leaves it disabled.
                title_submit_bu.setEnabled(flags.isEnabled());
                SwitchAccountActivity.launchLogin(FeedbackActivity.this);
            }

            @Override
            public void onFailed(int code, @NotNull String message) {
                uploadFinished();
                ToastUtils.showShort(message);
                title_submit_bu.setEnabled(flags.isEnabled());
            }
        });
    }

    /**
     * Shared cleanup for every end of a submit. The picker button comes back only while fewer than
     * five photos are selected. The dialog is not dismissed once the activity is finishing.
     */
    private void uploadFinished() {
        title_submit_bu.setEnabled(true);
        if (selectedPhotos.size() < 5) {
            select_img_btn.setEnabled(true);
        }
        if (!isFinishing())
            dia.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (promptDia != null) {
            if (!isFinishing()) {
                promptDia.dismiss();
            }
        }
    }

    /**
     * Configures the shared picker for images only, selection mode 1, at most five items, with
     * thumbnails loaded through GlideLoader.
     */
    private void initPicker() {
        String title = getString(R.string.phone_video);
        ImagePicker imagePicker = ImagePicker.getInstance().setTitle(title)
                .setSelectionMode(1)
                .showImage(true)
                .showVideo(false)
                .setImageMaxCount(5)
                .setImageLoader(new GlideLoader(this));

        // Seeds the picker with the current selection, because onActivityResult replaces
        // selectedPhotos with whatever the picker returns.
        if (selectedPhotos != null && selectedPhotos.size() > 0) {
            ArrayList<MediaFile> list = new ArrayList<>();
            for (int i = 0; i < selectedPhotos.size(); i++) {
                list.add(selectedPhotos.get(i).getMediaFile());
            }
            imagePicker.setImages(list);
        } else {
            imagePicker.setImages(null);
        }

        imagePicker.start(this, REQUEST_SELECT_IMAGES_CODE);
    }

    /* Permission Check */
    private void checkPermission() {
        // Opens the picker directly only when read access is already granted; otherwise it asks
        // for READ_EXTERNAL_STORAGE under REQUEST_PERMISSION_STORAGE_CODE, and
        // onRequestPermissionsResult opens the picker once it is granted.
        if (!PermissionUtil.checkReadExternalPermission(this)) {
            String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, perms, REQUEST_PERMISSION_STORAGE_CODE);
        } else {
            initPicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_STORAGE_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initPicker();
            } else {
                // Refused: no picker opens, so the button disabled in the select click comes back.
                select_img_btn.setEnabled(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-enabled for any result, including a cancelled picker, undoing the disable done in the
        // select click.
        if (select_img_btn != null) {
            select_img_btn.setEnabled(true);
        }

        if (Activity.RESULT_OK == resultCode && requestCode == REQUEST_SELECT_IMAGES_CODE) {
            if (selectedPhotos != null) {
                // The picker result is the whole new selection, so the old list is cleared rather
                // than appended to.
                selectedPhotos.clear();
                if (phoneAdapter != null) {
                    phoneAdapter.notifyDataSetChanged();
                }
            }
            List<MediaFile> images = (List<MediaFile>) data.getSerializableExtra("selectItems");
            for (int i = 0; i < images.size(); i++) {
                File temp = new File(images.get(i).getPath());
                // Ids come from the list size before each add, so three returned images get ids 0,
                // 1 and 2, matching their positions.
                PhoneImgInfoData photoInfo = new PhoneImgInfoData(selectedPhotos.size(), images.get(i).getPath(), temp.getName());
                photoInfo.setDuration(images.get(i).getDuration());
                photoInfo.setType(images.get(i).getType());
                photoInfo.setMediaFile(images.get(i));
                selectedPhotos.add(photoInfo);
            }
            clear_btn.setVisibility(View.VISIBLE);
            if (phoneAdapter == null) {
                // The adapter is created lazily on the first result and shares the selectedPhotos
                // list itself, so later changes only need notifyDataSetChanged.
                phoneAdapter = new PhoneImgAdapter(this, R.layout.phone_img_item, selectedPhotos, this::onClick);
                upload_img_lv.setAdapter(phoneAdapter);
                upload_img_lv.setVisibility(View.VISIBLE);
            } else {
                upload_img_lv.setVisibility(View.VISIBLE);
                phoneAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Three independent conditions gathered so every listener applies the same enablement rule.
     */
    private static final class Flags {
        boolean hasDetail;
        boolean hasType;
        boolean hasContact;

        boolean isEnabled() {
            return hasDetail && hasType && hasContact;
        }
    }
}
