/*
 * Adapts Glide to the image picker's ImageLoader interface. Grid thumbnails and full previews use
 * two fixed option sets. Clearing Glide's memory cache relies on the context passed to the
 * one-argument constructor.
 */
package com.ft.login.activity;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ft.login.R;
import com.xzh.imagepicker.utils.ImageLoader;

public class GlideLoader implements ImageLoader {
    /**
     * Thumbnail options: center crop, no fade, RGB_565 decoding (2 bytes per pixel instead of 4),
     * disk caching of the transformed result, and placeholder and error images.
     */
    private final RequestOptions mOptions = new RequestOptions()
            .centerCrop()
            .dontAnimate()
            .format(DecodeFormat.PREFER_RGB_565)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(R.mipmap.icon_image_default)
            .error(R.mipmap.icon_image_error);
    /**
     * Previews bypass the memory cache and set only an error image, keeping the thumbnail
     * transformations off them.
     */
    private final RequestOptions mPreOptions = new RequestOptions()
            .skipMemoryCache(true)
            .error(R.mipmap.icon_image_error);

    private Context context;

    public GlideLoader() {
    }

    public GlideLoader(Context context) {
        this.context = context;
    }

    @Override
    public void loadImage(ImageView imageView, String url) {
        Glide.with(imageView.getContext())
                .load(url)
                .apply(mOptions)
                .into(imageView);

    }

    @Override
    public void loadPreImage(ImageView imageView, String url) {
        Glide.with(imageView.getContext())
                .load(url)
                .apply(mPreOptions)
                .into(imageView);

    }

    /**
     * Uses the stored context rather than a view's context, so it depends on the one-argument
     * constructor.
     */
    @Override
    public void clearMemoryCache() {
        Glide.get(context).clearMemory();
    }
}
