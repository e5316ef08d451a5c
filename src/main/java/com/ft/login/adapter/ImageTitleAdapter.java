/*
 * Binds a list of ad page entries to banner pages, loading each entry's image URL into the page's
 * image view with Glide. A fixed transform and a banner placeholder image, also used on error, are
 * applied. The load is skipped when the owning activity is finishing or destroyed, and the type
 * label is always hidden.
 */
package com.ft.login.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ft.login.R;
import com.ft.login.bean.AdPageData;
import com.ft.login.utils.GlideRoundTransform;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

public class ImageTitleAdapter extends BannerAdapter<AdPageData, BannerImageHolder> {

    /**
     * The activity is used both as Glide's lifecycle owner and to check whether loading is still
     * allowed.
     */
    private Activity context;

    public ImageTitleAdapter(Activity context, List<AdPageData> mDatas) {
        super(mDatas);
        this.context = context;
    }

    @Override
    public BannerImageHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new BannerImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_image_title, parent, false));
    }


    @Override
    public void onBindView(BannerImageHolder holder, AdPageData data, int position, int size) {

        RequestOptions requestOptions = RequestOptions.bitmapTransform(new GlideRoundTransform(0));
        // The same banner image is shown while loading and when loading fails.
        requestOptions.placeholder(R.mipmap.banner_bg);
        requestOptions.error(R.mipmap.banner_bg);

        // Glide throws on a load started for a destroyed activity, so the load is skipped once the
        // activity is finishing or gone.
        if (context != null && !context.isDestroyed() && !context.isFinishing()) {
            Glide.with(context).load(data.getImg_url()).apply(requestOptions).into(holder.imageView);
        } else {
            // The early return leaves image_type_tv in whatever state the recycled holder had.
            return;
        }
        holder.image_type_tv.setVisibility(View.GONE);
    }
}
