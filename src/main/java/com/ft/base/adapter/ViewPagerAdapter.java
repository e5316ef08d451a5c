package com.ft.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter with one data item per page; subclasses make the page's view from its item in
 * getView. The page count is the number of items.
 */
public abstract class ViewPagerAdapter<T> extends PagerAdapter {

    protected Context context;
    private final List<T> mDatas;

    public ViewPagerAdapter(Context context, List<T> datas) {
        this.context = context;
        this.mDatas = datas == null ? new ArrayList<T>() : datas;
    }

    public abstract View getView(ViewGroup container, T t, int position);

    /**
     * The page's item, or null for a position that has none.
     */
    public T getDataAtPosition(int position) {
        if (position < 0 || position >= mDatas.size()) {
            return null;
        }
        return mDatas.get(position);
    }

    /**
     * Sets the page's item; positions past the end are filled with null first, so the page count
     * grows to position + 1. Call notifyDataSetChanged afterwards.
     */
    public void setDataAtPosition(T data, int position) {
        while (mDatas.size() <= position) {
            mDatas.add(null);
        }
        mDatas.set(position, data);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(container, getDataAtPosition(position), position);
        // Subclasses may hand back the same view each time, so it is taken off its old parent.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
