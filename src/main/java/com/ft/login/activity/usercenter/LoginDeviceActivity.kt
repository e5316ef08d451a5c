/*
 * Fetches the account's login devices through ApiProxy and lists them. The response goes to the
 * base class's setData, and this class fills the base's hooks: setPageData fills the adapter,
 * updateViewVisibility shows or hides the list, and refreshData repeats the request. initViews
 * must assign recyclerView before initData attaches the adapter.
 */
package com.ft.login.activity.usercenter

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ft.login.R
import com.ft.login.activity.adapter.LoginDeviceAdapter
import com.ft.login.api.ApiProxy
import com.ft.login.base.BaseNetworkDataActivity
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.LoginDeviceInfoData
import com.github.shadowsocks.utils.ToastUtils

class LoginDeviceActivity : BaseNetworkDataActivity<List<LoginDeviceInfoData>>() {

    private lateinit var recyclerView: RecyclerView
    /**
     * Lazy, so the adapter is built on first use in initData, after the activity is set up.
     */
    private val adapter by lazy { LoginDeviceAdapter(this) }

    override fun getLayoutId(): Int {
        return R.layout.activity_simple_list
    }

    override fun mOnClick(view: View?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
    }

    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.login_device))

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
    }


    private fun initData() {
        recyclerView.adapter = adapter
        getLoginDevices()
    }

    private fun getLoginDevices() {
        ApiProxy.getLoginDevices(this,
            object : ApiProxy.RequestListener<BaseDataResponse<List<LoginDeviceInfoData>>> {
                override fun onSuccess(resp: BaseDataResponse<List<LoginDeviceInfoData>>) {
                    setData(resp.data)
                }

                // A login-required reply is handed to the base class's onLoginStateError, and no
                // data is set.
                override fun onLoginRequired() {
                    onLoginStateError()
                }

                override fun onFailed(code: Int, message: String) {
                    // On failure the page gets null and the server's message appears as a short
                    // toast.
                    setData(null)
                    ToastUtils.showShort(message)
                }
            })
    }

    override fun updateViewVisibility(visibility: Int) {
        recyclerView.visibility = visibility
    }

    override fun setPageData(data: List<LoginDeviceInfoData>) {
        adapter.setDataList(data)
        // Redraws the whole list, since the adapter's contents are replaced rather than edited.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * The base class's refresh runs first, then the device list is requested again.
     */
    override fun refreshData() {
        super.refreshData()
        getLoginDevices()
    }
}
