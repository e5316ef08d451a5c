package com.ft.login.bean;

import com.xzh.imagepicker.bean.MediaFile;

import java.io.Serializable;

/**
 * One picked image (or video) in the feedback form. id is its position in the list; state 0 shows
 * the delete button, 1 hides it; type 0 is an image, any other a video with a duration in ms.
 */
public class PhoneImgInfoData implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String path;
    private String name;
    private int state = 0;
    private int type = 0;
    private long duration;
    private MediaFile mediaFile;

    public PhoneImgInfoData(int id, String path, String name) {
        this.id = id;
        this.path = path;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    public void setMediaFile(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }
}
