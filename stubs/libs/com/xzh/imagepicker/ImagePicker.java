// Stand-in for the image picker library (com.xzh.imagepicker.ImagePicker): holds the picker settings and opens
// ImagePickerActivity for result. The chosen files come back in the result intent as an ArrayList<MediaFile>
// under EXTRA_SELECT_ITEMS ("selectItems").
package com.xzh.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.xzh.imagepicker.bean.MediaFile;
import com.xzh.imagepicker.utils.ImageLoader;

import java.util.ArrayList;

public class ImagePicker {
    static final String EXTRA_SELECT_ITEMS = "selectItems";
    /** Selection mode that returns one file at the first tap; any other mode allows up to the max count. */
    static final int SELECTION_MODE_SINGLE = 0;

    private static final ImagePicker INSTANCE = new ImagePicker();

    private String title = "";
    private int selectionMode = 1;
    private boolean showImage = true;
    private boolean showVideo = true;
    private int imageMaxCount = 1;
    private ImageLoader imageLoader;
    private ArrayList<MediaFile> images = new ArrayList<>();

    private ImagePicker() {
    }

    public static ImagePicker getInstance() {
        return INSTANCE;
    }

    public ImagePicker setTitle(String title) {
        this.title = title;
        return this;
    }

    public ImagePicker setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        return this;
    }

    public ImagePicker showImage(boolean showImage) {
        this.showImage = showImage;
        return this;
    }

    public ImagePicker showVideo(boolean showVideo) {
        this.showVideo = showVideo;
        return this;
    }

    public ImagePicker setImageMaxCount(int imageMaxCount) {
        this.imageMaxCount = imageMaxCount;
        return this;
    }

    public ImagePicker setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    /** The files shown as already chosen when the picker opens; null means none. */
    public void setImages(ArrayList<MediaFile> images) {
        this.images = images == null ? new ArrayList<>() : new ArrayList<>(images);
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class), requestCode);
    }

    String getTitle() {
        return title;
    }

    int getSelectionMode() {
        return selectionMode;
    }

    boolean isShowImage() {
        return showImage;
    }

    boolean isShowVideo() {
        return showVideo;
    }

    int getImageMaxCount() {
        return imageMaxCount;
    }

    ImageLoader getImageLoader() {
        return imageLoader;
    }

    ArrayList<MediaFile> getImages() {
        return images;
    }
}
