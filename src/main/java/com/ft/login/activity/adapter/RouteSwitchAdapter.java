/*
 * Feeds an ExpandableListView with groups of routes, where both the groups and their routes are
 * ServerInfoData. groupList and childList run in parallel: childList.get(i) holds the children of
 * groupList.get(i), so childList needs an entry for every group position or getChildrenCount and
 * getChildView fail. A group row shows the group name, an optional remark and an expand/fold icon.
 * A child row is filled by NodeLayoutViewHolder. Both view methods inflate a new view on every
 * call instead of reusing convertView.
 */
package com.ft.login.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ft.login.R;
import com.ft.login.activity.viewholder.NodeLayoutViewHolder;
import com.ft.login.bean.ServerInfoData;
import com.github.shadowsocks.utils.StringUtils;

import java.util.List;

/**
 * 线路列表适配器
 */
public class RouteSwitchAdapter extends BaseExpandableListAdapter {

    /**
     * One header entry per group. A null entry leaves the header texts as they were inflated.
     */
    private final List<ServerInfoData> groupList;
    /**
     * Routes of each group, indexed by the same group position as groupList.
     */
    private final List<List<ServerInfoData>> childList;
    private final Context context;

    public RouteSwitchAdapter(Context context, List<ServerInfoData> groupList, List<List<ServerInfoData>> childList) {
        super();
        this.context = context;
        this.groupList = groupList;
        this.childList = childList;
    }

    //获取组的个数
    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    //获取指定组中的子元素个数
    @Override
    public int getChildrenCount(int groupPosition) {
        // List.get throws IndexOutOfBoundsException if childList has fewer entries than groupList.
        return childList.get(groupPosition).size();
    }

    //获取指定组（返回组的位置）
    @Override
    public Object getGroup(int groupPosition) {
        // Returns the position boxed as an Integer, not the group's ServerInfoData.
        return groupPosition;
    }

    //获取指定组中的指定子元素数据
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childList.get(groupPosition).get(childPosition);
    }

    //获取组的唯一标记
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    //获取子元素的唯一标记
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    //获取组元素的视图显示
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        View group = View.inflate(context, R.layout.route_item_group, null);
        TextView textView = group.findViewById(R.id.group_textview);
        TextView remarkView = group.findViewById(R.id.group_remark_textview);
        ServerInfoData serverInfoData = groupList.get(groupPosition);
        if (serverInfoData != null) {
            textView.setText(serverInfoData.getGroupName());
            // A remark that StringUtils.isEmpty reports as empty hides the remark line, so the
            // name is not followed by a blank text row.
            if (StringUtils.isEmpty(serverInfoData.getRemark())) {
                remarkView.setVisibility(View.GONE);
            } else {
                remarkView.setVisibility(View.VISIBLE);
                remarkView.setText(serverInfoData.getRemark());
            }
        }
        ImageView iv = group.findViewById(R.id.group_img);
        // The fold image is set first and swapped for the expand image when the group is
        // collapsed. So expanded groups show fold and collapsed ones show expand.
        iv.setBackgroundResource(R.mipmap.fold);
        if (!isExpanded) {
            iv.setBackgroundResource(R.mipmap.expand);
        }
        return group;
    }

    //获取子元素的视图显示
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        View child = View.inflate(context, R.layout.route_item_child, null);

        ServerInfoData serverInfoData = childList.get(groupPosition).get(childPosition);

        // NodeLayoutViewHolder fills the child row from the route. It is created anew on each call
        // because the row view is not recycled.
        NodeLayoutViewHolder viewHolder = new NodeLayoutViewHolder(child);
        viewHolder.setServeInfo(serverInfoData);
        View view = child.findViewById(R.id.child_vi);
        // child_vi is hidden on the first route of each group and shown on every later one.
        if (childPosition == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        return child;

    }

    //返回指定位置的子元素是否可以点击
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every route row accepts taps, so the list's child-click listener can fire for any of
        // them.
        return true;
    }

    //ID是否稳定
    @Override
    public boolean hasStableIds() {
        return true;
    }


}
