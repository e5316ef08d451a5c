package com.ft.login.activity.helper

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.ft.login.api.ApiProxy
import com.ft.login.bean.ADData
import com.ft.login.bean.AdPageData
import com.ft.login.bean.BannerAdResponse
import com.ft.login.http.HttpSend
import com.ft.login.http.callback.MoneyBoxCallback
import com.ft.login.utils.AdPreference
import com.github.shadowsocks.ShadowsocksApplication
import com.github.shadowsocks.utils.Constants
import com.github.shadowsocks.utils.MD5Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches the ads of one place from the backend (`/get_ad` on the CGI server, answered as a
 * BannerAdResponse) and hands them to the registered listeners as showAd(type, list).
 * Ad types: 1 the start ad, shown by AdPageActivity on the next launch (its data goes to
 * AdPreference and its image to externalCacheDir/Ad/md5(url)); 2 the home banner; 4 the banner of
 * the purchase page. The two banner lists are cached so the next start can show them at once.
 */
object ADManager {
    private const val TAG = "ADManager"
    private const val GET_AD = "/get_ad"

    private const val AD_TYPE_START = 1
    private const val AD_TYPE_BANNER = 2
    private const val AD_TYPE_VIP_BANNER = 4

    /** ad_from of ads served by our own backend, as AdPreference stores it for the start ad. */
    private const val AD_FROM_LOCAL = 2

    private const val CACHE_NAME = "AdBanner"

    private val bannerListeners = mutableListOf<OnAdListener>()

    /** Home banner ads, from the cache until the backend answers. */
    var bannerAdList: List<AdPageData> = emptyList()
        private set

    /** Purchase page banner ads, from the cache until the backend answers. */
    var vipBannerAdList: List<AdPageData> = emptyList()
        private set

    fun addBannerListener(listener: OnAdListener) {
        if (!bannerListeners.contains(listener)) {
            bannerListeners.add(listener)
        }
    }

    fun removeBannerListener(listener: OnAdListener) {
        bannerListeners.remove(listener)
    }

    fun loadCacheBannerData() {
        bannerAdList = readCache(AD_TYPE_BANNER)
        vipBannerAdList = readCache(AD_TYPE_VIP_BANNER)
    }

    /**
     * Asks the backend for the ads of the given type. Failures leave the cached ads in place.
     */
    fun getAd(context: Context, type: Int) {
        HttpSend.postStringForMoneyBox(context)
            .url(Constants.URL_CGI2)
            .action(GET_AD)
            .addInfoMapParam("user_id", ApiProxy.userId)
            .addInfoMapParam("ad_type", type)
            .buildRequestCall()
            .execute(object : MoneyBoxCallback<BannerAdResponse>() {
                override fun onServerHandleSuccess(response: BannerAdResponse, headers: Headers?) {
                    onAdLoaded(context, type, response.data ?: ADData())
                }

                override fun onServerHandleFail(errorCode: Int, errorMsg: String?, response: BannerAdResponse?) {
                    Log.e(TAG, "getAd($type) server failed: $errorCode $errorMsg")
                }

                override fun onError(e: Exception) {
                    Log.e(TAG, "getAd($type) failed: ${e.message}")
                }
            })
    }

    /**
     * The download action of a banner (act_type 3): the system download manager fetches the file
     * into the app's download folder and shows its progress in a notification.
     */
    fun download(url: String) {
        val context = ShadowsocksApplication.app
        try {
            val uri = Uri.parse(url)
            val name = uri.lastPathSegment?.takeIf { it.isNotEmpty() } ?: MD5Utils.md5(url)
            val request = DownloadManager.Request(uri)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name)
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
        } catch (e: Exception) {
            // Not an http(s) address, or no download manager.
            Log.e(TAG, "download $url failed: ${e.message}")
        }
    }

    private fun onAdLoaded(context: Context, type: Int, data: ADData) {
        // A null ad_list in the JSON reaches here as null despite the declared type.
        val list: List<AdPageData> = ArrayList(data.ad_list ?: emptyList())
        when (type) {
            AD_TYPE_START -> saveStartAd(context, data.ad_from, list)
            AD_TYPE_BANNER -> {
                AdPreference.getInstance(context).saveAdTypeOfBanner(data.ad_from)
                bannerAdList = list
                writeCache(type, list)
            }
            AD_TYPE_VIP_BANNER -> {
                vipBannerAdList = list
                writeCache(type, list)
            }
        }
        for (listener in bannerListeners.toList()) {
            listener.showAd(type, list)
        }
    }

    /**
     * Keeps the first start ad for the next launch. With nothing of ours to show, the start ad
     * type is cleared so an old cached image is not shown again.
     */
    private fun saveStartAd(context: Context, adFrom: Int, list: List<AdPageData>) {
        val preference = AdPreference.getInstance(context)
        val ad = list.firstOrNull { it.img_url.isNotEmpty() }
        if (ad == null) {
            preference.saveAdTypeOfStart(if (adFrom == AD_FROM_LOCAL) -1 else adFrom)
            return
        }
        preference.saveAdPage(ad)
        preference.saveAdTypeOfStart(adFrom)
        downloadAdImage(context, ad.img_url)
    }

    /**
     * Saves the start ad image as externalCacheDir/Ad/md5(url), the file Utils.adFileExists and
     * AdPageActivity look for. It is written to a temporary name first, so a broken download never
     * counts as present; older images in the folder are removed once the new one is complete.
     */
    private fun downloadAdImage(context: Context, url: String) {
        val dir = File("${context.externalCacheDir}/Ad")
        val target = File(dir, MD5Utils.md5(url))
        if (target.exists()) return
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create ${dir.absolutePath}")
            return
        }
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "bad start ad image url: $url")
            return
        }
        HttpSend.getInstance().okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "start ad image download failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = it.body()
                    if (!it.isSuccessful || body == null) {
                        Log.e(TAG, "start ad image download failed: HTTP ${it.code()}")
                        return
                    }
                    val tmp = File(dir, target.name + ".tmp")
                    try {
                        tmp.outputStream().use { out -> body.byteStream().copyTo(out) }
                    } catch (e: IOException) {
                        tmp.delete()
                        Log.e(TAG, "start ad image save failed: ${e.message}")
                        return
                    }
                    dir.listFiles()?.forEach { old -> if (old != tmp) old.delete() }
                    if (!tmp.renameTo(target)) {
                        tmp.delete()
                        Log.e(TAG, "start ad image rename failed")
                    }
                }
            }
        })
    }

    private fun cacheKey(type: Int) = "ad_list_$type"

    private fun writeCache(type: Int, list: List<AdPageData>) {
        ShadowsocksApplication.app.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(cacheKey(type), Gson().toJson(list))
            .apply()
    }

    private fun readCache(type: Int): List<AdPageData> {
        val json = ShadowsocksApplication.app.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE)
            .getString(cacheKey(type), null) ?: return emptyList()
        return try {
            Gson().fromJson<List<AdPageData>>(json, object : TypeToken<List<AdPageData>>() {}.type)
                ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "bad cached ads: ${e.message}")
            emptyList()
        }
    }
}
