/*
 * Loads the user's coupons and splits them into the tabs of a ViewPager tied to a TabLayout.
 * initData builds AllCouponTabAdapter, gives it empty lists, puts it in a loading state, starts
 * the request and then attaches it to the pager. The reply either sorts the coupons into three
 * lists or switches the adapter to a network-error state.
 */
package com.ft.login.activity.usercenter

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.ft.login.R
import com.ft.login.activity.adapter.AllCouponTabAdapter
import com.ft.login.api.ApiProxy
import com.ft.login.base.BaseActivity
import com.ft.login.bean.CouponListData
import com.ft.login.bean.CouponResponse
import com.ft.login.dialog.coupon.EmptyType
import com.google.android.material.tabs.TabLayout

class MyCouponActivity : BaseActivity() {


    private lateinit var viewPager: ViewPager
    private lateinit var adapter: AllCouponTabAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_all_coupon
    }

    override fun mOnClick(view: View?) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
    }


    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.my_coupon))

        viewPager = findViewById(R.id.view_pager)
        // With saving turned off, the pager does not restore its own state when the activity is
        // recreated.
        viewPager.isSaveEnabled = false
        val tabBar: TabLayout = findViewById(R.id.tab_bar)
        tabBar.setupWithViewPager(viewPager)
    }


    private fun initData() {
        adapter = AllCouponTabAdapter(this)
        // All three lists start as null, so the adapter has a state before any reply comes back.
        setData(null, null, null)
        getCoupon(1)

        viewPager.adapter = adapter
    }

    private fun getCoupon(page: Int){
        Log.e("hcl", "getCoupon")
        setDataLoading()
        ApiProxy.getCoupon(this, 1, null, null, object: ApiProxy.RequestListener<CouponResponse>{
            override fun onSuccess(resp: CouponResponse) {
                // When the reply has no data, nothing changes and the loading state stays.
                resp.data?.let { showCoupon(it) }
            }

            // A login-required reply opens the login screen and also shows the network-error
            // state.
            override fun onLoginRequired() {
                SwitchAccountActivity.launchLogin(this@MyCouponActivity)
                setNetworkError()
            }

            override fun onFailed(code: Int, message: String) {
                setNetworkError()
            }

        })

    }

     fun showCoupon(cdList: List<CouponListData>) {
         val availList = ArrayList<CouponListData>()
         val invalidList = ArrayList<CouponListData>()
         val expiredList = ArrayList<CouponListData>()

         // Only states 1, 3 and 4 are kept, as available, invalid and expired; any other state is
         // dropped. Example: states 1, 2, 4, 1 give two available, none invalid and one expired.
         for (cdData in cdList) {
             when(cdData.state) {
                 1 -> {
                     availList.add(cdData)
                 }
                 3 -> {
                     invalidList.add(cdData)
                 }
                 4 -> {
                     expiredList.add(cdData)
                 }
             }
         }

         setData(availList, invalidList, expiredList)
    }

    /**
     * Any of the lists may be null, as in the first call from initData.
     */
    fun setData(availableList: MutableList<CouponListData>?, invalidList: MutableList<CouponListData>?, expiredList: MutableList<CouponListData>?){
        adapter.setData(availableList, invalidList, expiredList)
    }

    fun setDataLoading() {
        adapter.setState(EmptyType.LOADING)
    }

    fun setNetworkError() {
        adapter.setState(EmptyType.NETWORK_ERROR)
    }
}
