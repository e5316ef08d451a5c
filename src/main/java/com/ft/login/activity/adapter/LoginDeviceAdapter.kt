/*
 * Lists the devices logged in to the account under a single header row. Position 0 is always the
 * header, and item positions are shifted by one into itemList. The header text depends on the VIP
 * status, which is read when the row is bound. Each device row shows its display name, with a
 * marker added for the current device.
 */
package com.ft.login.activity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ft.login.R
import com.ft.login.api.ApiProxy
import com.ft.login.bean.LoginDeviceInfoData

class LoginDeviceAdapter(context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val itemList: MutableList<LoginDeviceInfoData> = mutableListOf()

    companion object {
        val ITEM_TYPE_HEADER = 0
        val ITEM_TYPE_ITEM = 1

    }

    /**
     * Copies the given list so that later changes to the caller's list do not affect the adapter
     * until this is called again.
     */
    fun setDataList(data: List<LoginDeviceInfoData>) {
        itemList.clear()
        itemList.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == UserCenterAdapter.ITEM_TYPE_ITEM) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_login_device, parent, false)
            LoginDeviceViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_login_device_header, parent, false)
            LoginDeviceHeadViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Position 0 is the header, so the device at position p is itemList[p - 1].
        if (position == 0) {
            val headViewHolder = holder as LoginDeviceHeadViewHolder
            // VIP status is read at bind time, so the header changes only when it is rebound.
            headViewHolder.setData(ApiProxy.isVip())
            return
        }
        val loginDeviceViewHolder = holder as LoginDeviceViewHolder
        loginDeviceViewHolder.setData(itemList[position - 1])
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            ITEM_TYPE_HEADER
        } else {
            ITEM_TYPE_ITEM
        }
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty device list still shows one row.
        return itemList.size + 1
    }


    class LoginDeviceViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        private val titleText: TextView = view.findViewById(R.id.tv_title)

        fun setData(data: LoginDeviceInfoData) {
            if (data.isCurrentDevice()) {
                // The current device gets the current_device string appended directly after its
                // display name.
                titleText.text = data.getDisplayName() + titleText.context.resources.getString(R.string.current_device)
            } else {
                titleText.text = data.getDisplayName()
            }
        }

    }

    class LoginDeviceHeadViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        private val descText = view.findViewById<TextView>(R.id.tv_allow_num)

        fun setData(isVip: Boolean) {
            if (isVip) {
                descText.setText(R.string.user_devices_vip)
            } else {
                descText.setText(R.string.user_devices_not_vip)
            }
        }
    }

}
