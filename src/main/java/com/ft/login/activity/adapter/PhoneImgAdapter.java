/*
 * Shows a LinkedList of PhoneImgInfoData as thumbnails, each loaded from its path with Glide. Each
 * item also gets a delete icon and a video-duration overlay, chosen by the item's state and type.
 * The list from the constructor is kept by reference, so getCount and getView see whatever the
 * owner has put in it when the adapter is refreshed. Taps on a delete icon go through onClick to
 * the Callback, and the tapped view carries its PhoneImgInfoData as its tag.
 */
package com.ft.login.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ft.login.R;
import com.ft.login.bean.PhoneImgInfoData;
import com.xzh.imagepicker.utils.Utils;

import java.util.LinkedList;

/**
 * 手机里面的图片 适配器
 */
public class PhoneImgAdapter extends BaseAdapter implements View.OnClickListener {
    protected LayoutInflater inflater;
    protected Context context;
    protected int resource;
    protected LinkedList<PhoneImgInfoData> list;

    /**
     * Receives every delete-icon tap; onClick calls it without a null check, so it has to be
     * non-null.
     */
    private final Callback mCallback;

    public interface Callback {
        void click(View v);
    }

    public PhoneImgAdapter(Context context, int res, LinkedList<PhoneImgInfoData> data, Callback callback) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = res;
        this.list = data;
        this.mCallback = callback;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The adapter itself is the listener set on each delete icon, so the callback gets the icon
     * view and reads the item from its tag.
     */
    @Override
    public void onClick(View view) {
        mCallback.click(view);//通过回调接口调用onClick方法
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder;
        // A recycled row already holds its ViewHolder as its tag, so findViewById runs only when a
        // new row is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            viewholder = new PhoneImgAdapter.ViewHolder();
            viewholder.left_img = convertView.findViewById(R.id.left_img);
            viewholder.del_iv = convertView.findViewById(R.id.del_iv);
            viewholder.item_video_layout = convertView.findViewById(R.id.item_video_layout);
            viewholder.tv_item_videoDuration = convertView.findViewById(R.id.tv_item_videoDuration);
            convertView.setTag(viewholder);
        } else {
            viewholder = (PhoneImgAdapter.ViewHolder) convertView.getTag();
        }
        PhoneImgInfoData data = list.get(position);

        // Glide loads the image from the item's path into the thumbnail, replacing whatever a
        // recycled row showed before.
        Glide.with(context).load(data.getPath()).into(viewholder.left_img);

        // State 0 shows a tappable delete icon and state 1 hides it and turns clicks off. Both
        // branches store the current item as the icon's tag, so a recycled row reports the right
        // item.
        if (data.getState() == 0) {
            viewholder.del_iv.setVisibility(View.VISIBLE);
            viewholder.del_iv.setTag(data);
            viewholder.del_iv.setOnClickListener(this);
            viewholder.del_iv.setClickable(true);
        } else if (data.getState() == 1) {
            viewholder.del_iv.setVisibility(View.GONE);
            viewholder.del_iv.setTag(data);
            viewholder.del_iv.setOnClickListener(this);
            viewholder.del_iv.setClickable(false);
        }

        // Type 0 has no overlay. Any other type shows the overlay with its duration, formatted by
        // Utils.getVideoDuration.
        if (data.getType() == 0) {
            viewholder.item_video_layout.setVisibility(View.GONE);
        } else {
            viewholder.item_video_layout.setVisibility(View.VISIBLE);

            String timeLength = Utils.getVideoDuration(data.getDuration());
            viewholder.tv_item_videoDuration.setText(timeLength);
        }

        return convertView;
    }

    /**
     * Caches the four views of one row so getView can rebind it without searching the layout
     * again.
     */
    public static class ViewHolder {
        ImageView left_img,del_iv;
        LinearLayout item_video_layout;
        TextView tv_item_videoDuration;
    }
}
