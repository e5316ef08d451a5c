/*
 * Drives an ad carousel and turns clicks on its entries into actions. The constructor wires the
 * banner's indicator, adapter, click listener and page listener, and the adapter shares
 * bannerAdList with this class. setBannerData refills that list and hands the same entries to the
 * banner. Each newly selected page records behavior code "3" for its ad. A click records code "4"
 * and then picks an action from act_type and whether jump_url is empty.
 */
package com.ft.login.activity.helper

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.ft.login.R
import com.ft.login.activity.H5Activity
import com.ft.login.adapter.ImageTitleAdapter
import com.ft.login.api.ApiProxy
import com.ft.login.bean.AdPageData
import com.ft.login.utils.AdPreference
import com.ft.login.utils.Utils
import com.github.shadowsocks.utils.ToastUtils
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.listener.OnPageChangeListener

class BannerManager(
    val mBanner: Banner<AdPageData, ImageTitleAdapter>,
    // 指示器
    val indicator: CircleIndicator,
    val activity: Activity
) : OnBannerListener<AdPageData>, OnPageChangeListener {

    private val TAG = "BannerManager"

    /**
     * Starts at -1 so the first selection, even of page 0, never matches and is always reported.
     */
    private var currentBannerPosition = -1

    // 广告滚动
    private val bannerAdList = ArrayList<AdPageData>()

    /**
     * The adapter gets the bannerAdList instance itself, so the entries it draws are the same ones
     * onPageSelected indexes after setBannerData refills the list.
     */
    init {
        // initBanner
        mBanner.setIndicator(indicator, false)
            .setCurrentItem(0)
            .setAdapter(ImageTitleAdapter(activity, bannerAdList))
            .setBannerRound(40f)
            .setOnBannerListener(this)
            .addOnPageChangeListener(this)
    }

    fun stopBanner() {
        mBanner.stop()
    }

    fun startBanner() {
        mBanner.start()
    }

    /**
     * Clearing before addAll makes each call replace the previous entries rather than append to
     * them; an empty list leaves the carousel with no data.
     */
    fun setBannerData(data: List<AdPageData>) {
        bannerAdList.clear()
        bannerAdList.addAll(data)
        mBanner.setDatas(data)
    }

    /**
     * The click report is saved before any navigation, so it is recorded even when act_type
     * matches no branch.
     */
    override fun OnBannerClick(data: AdPageData?, position: Int) {
        if (data == null) return

        // 上报广告行为
        AdPreference.getInstance(activity).saveAdBehaviorReport(data.id, "4")

        val jumpUrl: String = data.jump_url
        // With an empty jump_url only act_type 6 does anything, since sharing uses
        // ApiProxy.shareUrl instead; act_type 2 with an empty URL, for example, is ignored.
        when {
            TextUtils.isEmpty(jumpUrl) -> {
                when (data.act_type) {
                    6 -> {
                        toShare()
                    }
                }
            }
            else -> {
                when (data.act_type) {
                    2 -> {
                        Utils.openInBrowser(activity, jumpUrl)
                    }
                    3 -> { // 下载
                        ToastUtils.showLong(activity.getString(R.string.start_download))
                        ADManager.download(jumpUrl)
                    }
                    4 -> {
                        openActivityFromBanner(jumpUrl)
                    }
                    5 -> {
                        H5Activity.launch(activity, data.title, jumpUrl)
                    }
                    6 -> {
                        toShare()
                    }
                }
            }
        }
    }

    /**
     * Nothing opens while the share URL is empty.
     */
    private fun toShare() {
        val shareUrl = ApiProxy.shareUrl
        if (shareUrl.isNotEmpty()) {
            H5Activity.launch(activity, activity.getString(R.string.invite_friends), shareUrl)
        }
    }

    /**
     * Accepts either a full class name or a short one: "SetMealActivity" becomes
     * "com.ft.login.activity.SetMealActivity", while a name that already has the prefix is used
     * unchanged.
     */
    private fun openActivityFromBanner(url: String) {
        try {
            val className = if (url.startsWith("com.ft.login.activity.")) {
                url
            } else {
                "com.ft.login.activity.$url"
            }
            // Passing false loads the class without running its static initializers, so that code
            // does not run for a class the check below rejects.
            val cls = Class.forName(className, false, activity.classLoader)
            // Classes that are not Activity subclasses are logged and dropped, so only activities
            // reach the Intent.
            if (!Activity::class.java.isAssignableFrom(cls)) {
                Log.e(TAG, "banner on click target is not an activity: $url")
                return
            }
            val intent = Intent(activity, cls)
            /* 如果跳转到套餐，需要传入特殊参数
            * */
            if (url.contains("SetMealActivity")){
                intent.putExtra("from", 4)
            }
            activity.startActivity(intent)
        } catch (e: ClassNotFoundException) {
            Log.e(TAG, "getPackageName()==" + activity.packageName + ".activity" + "." + url + "==>" + url.indexOf("com.ft.login.activity.") + "banner on click exception: $e")
        }
    }

    override fun onPageSelected(position: Int) {
        // Repeated callbacks for the same page are skipped, so the ad is not reported twice in a
        // row.
        if (currentBannerPosition == position) {
            return
        }

        currentBannerPosition = position

        // The range check skips positions outside the current list, such as a stale index after
        // setBannerData shrinks it.
        if (currentBannerPosition in 0 until bannerAdList.size) {
            val ad = bannerAdList[currentBannerPosition]
            AdPreference.getInstance(mBanner.context).saveAdBehaviorReport(ad.id, "3")
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }
}
