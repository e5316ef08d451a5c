/*
 * Shows the About screen as a list built by AboutAdapter and routes each tap by the item's type.
 * The two agreement entries open H5Activity with a URL from ConfigsHelper, the login-device entry
 * starts LoginDeviceActivity, and the version entry runs an update check. initData uses the
 * lateinit recyclerView, so initViews must have assigned it before onCreate calls initData.
 */
package com.ft.login.activity.usercenter

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ft.login.R
import com.ft.login.activity.H5Activity
import com.ft.login.activity.adapter.AboutAdapter
import com.ft.login.activity.helper.ConfigsHelper
import com.ft.login.base.BaseActivity
import com.ft.login.update.UpdateHelper

class AboutActivity : BaseActivity(), AboutAdapter.OnClickAtItemListener {

    /**
     * Created on the first version check and reused after that.
     */
    private var updateHelper: UpdateHelper? = null
    private lateinit var recyclerView: RecyclerView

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
        setTitleText(getString(R.string.about))

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    private fun initData() {
        val adapter = AboutAdapter(this)
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener(this)
    }

    override fun onClickAt(position: Int, data: StaticItemData?) {
        // A null item or an unknown type falls through every branch and does nothing.
        when (data?.type) {
            AboutAdapter.SERVICE_PROXY -> {
                H5Activity.launch(
                    this,
                    data.title,
                    ConfigsHelper.getServerProxyUrl()
                )
            }
            AboutAdapter.PRIVACY_PROXY -> {
                H5Activity.launch(
                    this,
                    data.title,
                    ConfigsHelper.getPrivateProxyUrl()
                )
            }
            AboutAdapter.LOGIN_DEVICE -> {
                val intent = Intent(this, LoginDeviceActivity::class.java)
                startActivity(intent)
            }
            AboutAdapter.CHECK_VERSION -> {
                checkUpdate()
            }
        }
    }


    private fun checkUpdate() {
        if (updateHelper == null) {
            updateHelper = UpdateHelper(this)
        }
        updateHelper?.versionCheck(1)
    }
}
