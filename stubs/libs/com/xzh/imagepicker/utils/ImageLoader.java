// Stand-in for the image picker library (com.xzh.imagepicker.utils.ImageLoader): how the picker loads pictures.
package com.xzh.imagepicker.utils;

import android.widget.ImageView;

public interface ImageLoader {
    /** Loads a grid thumbnail. */
    void loadImage(ImageView imageView, String url);

    /** Loads a full-size preview. */
    void loadPreImage(ImageView imageView, String url);

    /** Called when the picker closes. */
    void clearMemoryCache();
}
