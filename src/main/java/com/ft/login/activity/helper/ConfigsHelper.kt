/*
 * Holds the app's last known server configuration in one shared object and exposes its fields
 * through getters with fallback values. updateConfigs fetches a new config through ApiProxy. It
 * keeps only the pipe-separated test URLs that pass Patterns.WEB_URL, stores the config, refreshes
 * the cached gfwlist.so file when its MD5 differs from the server's, persists the config as JSON
 * and then notifies the listener. loadLocalConfig restores that JSON from preferences, so the
 * getters have values before a fetch succeeds. The gfwlist download runs on the application's
 * thread pool, not on the caller's thread.
 */
package com.ft.login.activity.helper

import android.content.Context
import android.util.Patterns
import com.ft.login.api.ApiProxy
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.ConfigResponse
import com.ft.login.bean.WebsiteBean
import com.github.shadowsocks.ShadowsocksApplication
import com.github.shadowsocks.utils.IOUtils
import com.github.shadowsocks.utils.LogUtil
import com.github.shadowsocks.utils.MD5Utils
import com.github.shadowsocks.utils.SharedPreferencesUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorvanix.VpnUtils
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

object ConfigsHelper {

    /**
     * Stays null until a fetch succeeds or loadLocalConfig finds stored JSON; every getter checks
     * for null first.
     */
    var config: ConfigResponse? = null

    fun updateConfigs(context: Context, listener: UpdateConfigListener?) {
        ApiProxy.getConfig(context, object : ApiProxy.RequestListener<BaseDataResponse<ConfigResponse>> {
            // Failure and login-required responses are ignored, so the listener is not called and
            // the previous config stays in place.
            override fun onFailed(code: Int, message: String) {
            }

            override fun onLoginRequired() {
            }

            override fun onSuccess(resp: BaseDataResponse<ConfigResponse>) {
                // A response without data changes nothing and does not notify the listener.
                resp.data?.let { configResponse ->

                    val testUrlList: List<String> =
                        configResponse.fq_test_url.split("""|""")
                    val validTestUrlList: MutableList<String> = mutableListOf()
                    for (testUrl in testUrlList) {
                        if (Patterns.WEB_URL.matcher(testUrl).matches()) {
                            validTestUrlList.add(testUrl)
                        }
                    }
                    val testUrls: String =
                        validTestUrlList.joinToString(separator = """|""")

                    // Assigned before saving, so the persisted JSON holds the filtered URL list.
                    config = configResponse
                    config!!.fq_test_url = testUrls

                    dealGfwlist(configResponse.gfwlist_md5, configResponse.gfwlist_url)

                    saveConfig(config!!)

                    // Called once the download has been queued, which may be before the gfwlist
                    // file is written.
                    listener?.onSuccess()
                }
            }
        })
    }

    fun saveConfig(config : ConfigResponse){
        val json = Gson().toJson(config)
        SharedPreferencesUtils.getInstance().setConfigString(json)
    }

    /**
     * An empty stored string leaves the current config untouched.
     */
    fun loadLocalConfig(){
        val configJson = SharedPreferencesUtils.getInstance().getConfigString()
        if(configJson.isEmpty()){
            return
        }

        config = Gson().fromJson(configJson,ConfigResponse::class.java)
    }

    internal fun dealGfwlist(gfwlist_md5: String, gfwlist_url: String) {

        // Downloads when the local file is missing or when its hash string differs from the server
        // value; the comparison is exact and case-sensitive.
        if (!compareLocalFileMd5Value(gfwlist_md5)) {
            downloadFile(gfwlist_url)
        }

    }

    private fun compareLocalFileMd5Value(gfwlist_md5: String): Boolean {
        val file = File(VpnUtils.getFileCache(ShadowsocksApplication.app) + File.separator + "gfwlist.so")
        LogUtil.e("hcl","compareLocalFileMd5Value==")

        return if (file.exists()) {
            val fileMD5s = MD5Utils.getFileMD5(file)
            LogUtil.e("hcl","fileMD5s==$fileMD5s  gfwlist_md5==$gfwlist_md5")
            fileMD5s == gfwlist_md5
        } else {
            false
        }
    }

    fun downloadFile(url: String?) {
        // Returns at once; the fetch and the file write happen later on the shared pool.
        ShadowsocksApplication.app.mThreadPool.execute(Runnable {
            var connection: HttpURLConnection? = null
            var input: InputStream? = null
            try {
                val u = URL(url)
                connection = u.openConnection() as HttpURLConnection
                input = connection.inputStream
                // read whole before the old list is deleted, so a failed download keeps it
                val text = IOUtils.readString(input)
                val fileName: String =
                    VpnUtils.getFileCache(ShadowsocksApplication.app) + File.separator + "gfwlist.so"
                val file = File(fileName)
                // The old file is removed and then rewritten in full with the downloaded text.
                if (file.exists()) {
                    LogUtil.e("hcl", "download delete==" + file.delete())
                }
                IOUtils.writeString(file.absolutePath, text)

                LogUtil.e("hcl", "download file.getAbsolutePath==" + file.absolutePath)
                LogUtil.e("hcl", "下载完成")
            } catch (e: Exception) {
                LogUtil.e("hcl", "error==" + e.message)
            } finally {
                IOUtils.close(input)
                IOUtils.disconnect(connection)
            }
        })
    }

    fun getTestSpeedWebsite():List<WebsiteBean>{
        if(config == null) return emptyList()
        val str = config!!.test_speed_websites
        if(str.isEmpty()){
            return emptyList()
        }
        val gson = Gson()
        // The TypeToken carries the generic List<WebsiteBean> type that Gson needs to build typed
        // elements from the JSON array.
        val type = object : TypeToken<List<WebsiteBean>>() {}.type
        return gson.fromJson(str, type)
    }
    fun getConnectManagerUrl(): String{
        if(config == null) return ""
        val url = config!!.customer_service_url
        if(url.isEmpty()){
            return ""
        }

        // Appends digital_id to the existing query: a query of "a=1" becomes
        // "a=1&digital_id=<id>", and a URL without a query gets only "digital_id=<id>".
        try {
            val uri = URI(url)
            val extraQuery = "digital_id=${ApiProxy.digitalId}"
            // 创建包含额外查询参数的新URI
            val newUri = URI(
                uri.scheme,  // 保持原有的协议
                uri.authority,  // 保持原有的主机和端口
                uri.path,  // 保持原有的路径
                uri.query?.let { it + "&" + extraQuery } ?: extraQuery,  // 更新查询参数
                uri.fragment  // 保持原有的片段
            )
            return newUri.toString()
        }catch (e:URISyntaxException){
            e.printStackTrace()
            return ""
        }
    }


    fun getAppGradeText():String{
        return config?.app_grade_paper?: ""
    }

    fun getAppGradeUrl():String{
        return config?.app_grade_url?: ""
    }


    fun getSignText():String{
        return config?.sign_paper?: ""
    }

    fun getSignDuration():Long{
        // Falls back to 3600 when no config is loaded.
        return config?.sign_give_duration?: 3600
    }

    fun getFqTestUrl():String{
        return config?.fq_test_url?: ""
    }

    fun getServerProxyUrl():String{
        return config?.server_proxy_url?: ""
    }

    fun getPrivateProxyUrl():String{
        return config?.private_proxy_url?: ""
    }

    fun getFAQUrl():String{
        return config?.faq_url?: ""
    }

    fun getDownloadUrl():String{
        return config?.download_app_url?: ""
    }

    fun getInviteCodeTip():String{
        return config?.inviter_code_desc?: ""
    }

    fun getRouterListAllowed():Boolean{
        // True only when the flag equals 1; any other value, or no config, gives false.
        return config?.ord_user_node_switch == 1
    }

    fun getHotUrl():String{
        return config?.hot_url?: ""
    }

    fun getShareTipDescription():String{
        return config?.trial_runout_desc?: ""
    }

    interface UpdateConfigListener {
        fun onSuccess()
    }
}
