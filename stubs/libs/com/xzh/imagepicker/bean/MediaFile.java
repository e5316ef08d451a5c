// Stand-in for the image picker library (com.xzh.imagepicker.bean.MediaFile): one picked image or video.
package com.xzh.imagepicker.bean;

import java.io.Serializable;

public class MediaFile implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Type of an image; a video is TYPE_VIDEO. */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;

    private final String path;
    private final int type;
    /** Length of a video in milliseconds; 0 for an image. */
    private final long duration;

    public MediaFile(String path, int type, long duration) {
        this.path = path;
        this.type = type;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }
}
