package com.ft.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ft.base.adapter.holder.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter whose rows all use one layout; subclasses only fill a row in
 * bindViewDatas. The adapter keeps its own copy of the list passed in, which getListData returns
 * for changing in place.
 */
public abstract class ViewHolderRecyclerAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    protected Context context;
    private final List<T> mListData;
    private final int mLayoutId;

    public ViewHolderRecyclerAdapter(Context context, List<T> listData, int layoutId) {
        this.context = context;
        this.mListData = listData == null ? new ArrayList<T>() : new ArrayList<T>(listData);
        this.mLayoutId = layoutId;
    }

    public List<T> getListData() {
        return mListData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindViewDatas(holder, mListData.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    public abstract void bindViewDatas(ViewHolder holder, T item, int position);
}
