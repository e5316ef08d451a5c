/*
 * Lists server nodes in an expandable list grouped by node type, for the user to pick one.
 * onCreate starts a fetch through NodeManager.updateNodeList while the title-bar refresh button
 * spins and is disabled. The result goes to setData, and setPageData hands pages to init. init
 * sorts nodes into activity, recommended and spare lists and builds one group per non-empty list.
 * Tapping a child posts the chosen ServerInfoData on EventBus and closes the screen for VIP users.
 * Other users get a VIP upsell dialog instead. The refresh button or refreshData reruns the same
 * fetch.
 */
package com.ft.login.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;

import androidx.annotation.Nullable;

import com.ft.login.R;
import com.ft.login.activity.adapter.RouteSwitchAdapter;
import com.ft.login.activity.helper.NodeManager;
import com.ft.login.api.ApiProxy;
import com.ft.login.base.BaseNetworkDataActivity;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.ServerInfoData;
import com.ft.login.bean.SfUserInfoData;
import com.ft.login.view.PromptDialog;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.StringUtils;
import com.github.shadowsocks.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

public class RouteSwitchActivity extends BaseNetworkDataActivity<List<ServerInfoData>> {

    /**
     * groupList and childList are parallel: groupList.get(i) is the header of the nodes in
     * childList.get(i). The adapter holds these same list objects.
     */
    private ExpandableListView listView;
    private RouteSwitchAdapter myAdapter;
    private List<ServerInfoData> groupList;
    private List<List<ServerInfoData>> childList;
    private List<ServerInfoData> recommendList;
    private List<ServerInfoData> spareList;
    private List<ServerInfoData> activitiesList;
    private Animation animation;
    private View route_refresh_iv;
    /**
     * Snapshot taken once in onCreate. It supplies the label and remark for activity nodes.
     */
    private SfUserInfoData sfUserInfoData;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_route_switch;
    }

    @Override
    protected void mOnClick(View v) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.vip_route));
        initParam();
        // Must be loaded before getDomesticServer, which starts this animation on the refresh
        // button.
        animation = AnimationUtils.loadAnimation(this, R.anim.loading);
        listView = findViewById(R.id.route_switch_lv);
        route_refresh_iv = findViewById(R.id.iv_right_btn);
        showRightButton();
        // The list starts hidden. updateViewVisibility only toggles listView.
        updateViewVisibility(View.GONE);
        getDomesticServer();
    }

    private void initParam() {
        sfUserInfoData = Constants.SF_USER_INFO_DATA;
    }

    /**
     * The header is the group's first node, so that node appears both as header and first child.
     * Children are copied into a new list so that clearing the source lists on the next init
     * cannot empty groups the adapter still shows.
     */
    private void addData(ServerInfoData serverInfoData, List<ServerInfoData> nodes){
        groupList.add(serverInfoData);
        List<ServerInfoData> children = new ArrayList<ServerInfoData>();
        for (int i = 0; i < nodes.size(); i++) {
            children.add(nodes.get(i));
        }
        childList.add(children);
    }

    private void showVIPDialog() {
        PromptDialog.promptVipTipDialog(this, getString(R.string.router_vip_tip), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only which == 1 opens the plan screen. Any other answer just closes the dialog.
                if (which == 1) {
                    SetMealActivity.Companion.launch(RouteSwitchActivity.this, 5);
                }
            }
        });
    }

    private void init(List<ServerInfoData> nodeList) {
        // Existing lists are cleared, not replaced, because the adapter keeps references to
        // groupList and childList. notifyDataSetChanged below relies on this.
        if (groupList == null) {
            groupList = new ArrayList<>();
        } else {
            groupList.clear();
        }
        if (childList == null) {
            childList = new ArrayList<>();
        } else {
            childList.clear();
        }
        if (recommendList == null) {
            recommendList = new ArrayList<>();
        } else {
            recommendList.clear();
        }
        if (spareList == null) {
            spareList = new ArrayList<>();
        } else {
            spareList.clear();
        }
        if (activitiesList == null) {
            activitiesList = new ArrayList<>();
        } else {
            activitiesList.clear();
        }

        String recommendText = getString(R.string.vip_route);
        String spareText = getString(R.string.spare);
        String activitiesText = getString(R.string.activities);

        // With a null or empty list, every list is left cleared and the adapter is not updated.
        if (nodeList != null && nodeList.size() > 0) {
            for (int i = 0; i < nodeList.size(); i++) {
                // Type 0 nodes are recommended, except those with server_type 2, which are labeled
                // but dropped. Type 1 nodes are spare. Type 3 nodes are activity nodes. Any other
                // type is ignored.
                if (nodeList.get(i).getNode_type() == 0) {
                    nodeList.get(i).setGroupName(recommendText);
                    if (nodeList.get(i).getServer_type() != 2) {
                        recommendList.add(nodeList.get(i));
                    }
                } else if (nodeList.get(i).getNode_type() == 1) {
                    nodeList.get(i).setGroupName(spareText);
                    spareList.add(nodeList.get(i));
                } else if (nodeList.get(i).getNode_type() == 3) {
                    // The activity label and remark come from the user info when they are
                    // non-empty, and otherwise from default strings.
                    if (sfUserInfoData != null && !StringUtils.isEmpty(sfUserInfoData.getT_line_name())) {
                        nodeList.get(i).setGroupName(sfUserInfoData.getT_line_name());
                    }else {
                        nodeList.get(i).setGroupName(activitiesText);
                    }
                    if (sfUserInfoData != null && !StringUtils.isEmpty(sfUserInfoData.getT_line_remark())) {
                        nodeList.get(i).setRemark(sfUserInfoData.getT_line_remark());
                    }else{
                        nodeList.get(i).setRemark(getString(R.string.aemark));
                    }
                    activitiesList.add(nodeList.get(i));
                }
            }
            // Group order is activities, recommended, spare. Example: node types [0, 1, 3, 0] give
            // an activity group with 1 child, a recommended group with 2 and a spare group with 1.
            if (activitiesList.size() != 0) {
                addData(activitiesList.get(0), activitiesList);
            }
            if (recommendList.size() != 0) {
                addData(recommendList.get(0), recommendList);
            }
            if (spareList.size() != 0) {
                addData(spareList.get(0), spareList);
            }

            if (myAdapter == null) {
                myAdapter = new RouteSwitchAdapter(this, groupList, childList);
                listView.setAdapter(myAdapter);
                // Groups are expanded only when the adapter is first created. Later refreshes keep
                // the list's current expansion. Before expansion, getCount equals the number of
                // groups.
                for (int i = 0, count = listView.getCount(); i < count; i++) {
                    listView.expandGroup(i);
                }
                listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                        // Returning true consumes the click, so when there are no spare nodes a
                        // group header cannot collapse its group.
                        if (spareList.size() == 0) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                        // The positions index the same parallel lists the adapter shows.
                        ServerInfoData serverInfoData = childList.get(groupPosition).get(childPosition);
                        if (ApiProxy.INSTANCE.isVip()) {
                            // Disabling the list blocks a second tap from posting another node
                            // before finish takes effect.
                            listView.setClickable(false);
                            listView.setEnabled(false);
                            EventBus.getDefault().post(serverInfoData);
                            finish();
                            return false;
                        } else {
                            showVIPDialog();
                            return false;
                        }
                    }
                });
            } else {
                myAdapter.notifyDataSetChanged();
            }
            // Puts the refresh button back to its idle state after a successful rebuild.
            if (route_refresh_iv != null) {
                route_refresh_iv.setEnabled(true);
                route_refresh_iv.clearAnimation();
            }

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_right_btn) {
            refreshData();
        } else if (id == R.id.title_back) {
            finish();
        }
    }


    /**
     * The button is disabled during the request so it cannot start a second fetch. Every callback
     * re-enables it and stops the animation.
     */
    private void getDomesticServer() {
        route_refresh_iv.startAnimation(animation);
        route_refresh_iv.setEnabled(false);
        NodeManager.INSTANCE.updateNodeList(this, new ApiProxy.RequestListener<BaseDataResponse<List<ServerInfoData>>>() {
            @Override
            public void onSuccess(@NotNull BaseDataResponse<List<ServerInfoData>> response) {
                route_refresh_iv.clearAnimation();
                route_refresh_iv.setEnabled(true);
                setData(response.getData());
            }

            @Override
            public void onLoginRequired() {
                route_refresh_iv.clearAnimation();
                route_refresh_iv.setEnabled(true);
                onLoginStateError();
            }

            @Override
            public void onFailed(int errorCode, @NotNull String errorMsg) {
                // A failure passes null on, so the page data is handled as empty before the error
                // message is shown.
                setData(null);
                route_refresh_iv.clearAnimation();
                route_refresh_iv.setEnabled(true);
                ToastUtils.showShort(errorMsg);
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setPageData(List<ServerInfoData> pageData) {
        init(pageData);
    }

    @Override
    public void updateViewVisibility(int visibility) {
        listView.setVisibility(visibility);
    }

    @Override
    public void refreshData() {
        // Refreshes the data and then always starts a new node fetch, the same path the refresh
        // button takes.
        super.refreshData();
        getDomesticServer();
    }

}
