package com.ft.login.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ft.login.R;

/**
 * One banner page (layout banner_image_title): the ad image and a small type label over it.
 */
public class BannerImageHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;
    public TextView image_type_tv;

    public BannerImageHolder(@NonNull View view) {
        super(view);
        this.imageView = view.findViewById(R.id.image);
        this.image_type_tv = view.findViewById(R.id.image_type_tv);
    }
}
