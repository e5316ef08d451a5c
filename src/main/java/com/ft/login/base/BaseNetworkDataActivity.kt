/*
 * Drives an activity's content between loading, error, empty and loaded states, using one
 * EmptyViewManager over the fl_content container. initViews creates the manager in the loading
 * state. Results then go through setData, which picks a state with isEmpty and calls setPageData
 * only on success. setState keeps the manager's overlay and the subclass's own views, toggled
 * through updateViewVisibility, showing opposite each other. A login failure shows the error state
 * and opens the login screen, and returning from it with the login request code calls refreshData
 * again.
 */
package com.ft.login.base

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.ft.login.R
import com.ft.login.activity.usercenter.SwitchAccountActivity
import com.ft.login.dialog.coupon.EmptyType
import com.ft.login.dialog.coupon.EmptyViewManager

abstract class BaseNetworkDataActivity<T> : BaseActivity(), EmptyViewManager.OnRefreshListener{

    /**
     * Assigned in loadEmptyView, so any state call before initViews has run throws, because the
     * property is still uninitialised.
     */
    private lateinit var emptyViewManager: EmptyViewManager


    override fun initViews() {
        super.initViews()
        loadEmptyView()
    }

    protected fun loadEmptyView() {
        emptyViewManager = EmptyViewManager(this, findViewById<ViewGroup>(R.id.fl_content), this)
        emptyViewManager.type = EmptyType.LOADING
    }


    override fun refreshData() {
        updateViewVisibility(View.GONE)
        emptyViewManager.setVisible(true)
        emptyViewManager.type = EmptyType.LOADING
    }

    /**
     * Only a List can count as empty, so unless this is overridden, every non-null value of
     * another type is treated as loaded.
     */
    open fun isEmpty(data: T) : Boolean {
        return if (data is List<*>) {
            data.isEmpty()
        } else {
            false
        }
    }

    open fun setData(data: T?) {
        if (data == null) {
            setState(EmptyType.NETWORK_ERROR)
        } else if (isEmpty(data)) {
            setState(EmptyType.EMPTY_ORDER)
        } else {
            setState(EmptyType.SUCCESS)
            setPageData(data)
        }
    }

    abstract fun setPageData(data: T)

    fun isLoading() : Boolean {
        return emptyViewManager.type == EmptyType.LOADING
    }

    abstract fun updateViewVisibility(visibility: Int)

    fun setState(type: EmptyType) {
        emptyViewManager.type = type
        if (type == EmptyType.SUCCESS) {
            emptyViewManager.setVisible(false)
            updateViewVisibility(View.VISIBLE)
        } else {
            emptyViewManager.setVisible(true)
            updateViewVisibility(View.GONE)
        }
    }

    override fun mOnClick(v: View?) {

    }

    fun onLoginStateError() {
        setData(null)
        SwitchAccountActivity.launchLogin(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SwitchAccountActivity.RESULT_LOGIN) {
            refreshData()
        }
    }
}
