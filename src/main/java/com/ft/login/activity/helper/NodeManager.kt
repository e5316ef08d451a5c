/*
 * Tracks which proxy profile the app should use: a node the user selected, which counts only when
 * ApiProxy.isVip is true, or a default node. Selections are saved by server id in shared
 * preferences and reloaded in init. Server lists fetched by updateNodeList become database
 * profiles through saveServerList, updateCacheNode and saveServer. currentProfile is the one place
 * the active node is read from, both for its id and for its decrypted host.
 */
package com.ft.login.activity.helper

import android.content.Context
import com.ft.login.api.ApiProxy
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.ServerInfoData
import com.github.shadowsocks.database.DatabaseManager
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.utils.AppSharePreferenceUtils
import com.github.shadowsocks.utils.Constants
import com.github.shadowsocks.utils.Encryptor
import com.github.shadowsocks.utils.StringUtils
import com.github.shadowsocks.utils.VpnPreference

object NodeManager {

    /**
     * Both ids default to -1 when nothing was stored, and init prefers the server id over the
     * profile id.
     */
    private var selectedServerId = AppSharePreferenceUtils.getInt("serveId", -1)
    private var selectedProfileId = AppSharePreferenceUtils.getInt("profileId", -1)
    var refreshNode = true

    private var selectedProfile: Profile? = null
    /** 非会员加速节点 */
    private var defaultProfile: Profile? = null

    private var connectServerInfo: ServerInfoData? = null

    init {
        if (selectedServerId >= 0) {
            selectedProfile = DatabaseManager.profileManager.getProfileByServerId(selectedServerId)
        } else if (selectedProfileId >= 0) {
            selectedProfile = DatabaseManager.profileManager.getProfileById(selectedProfileId.toLong())
        }
        // Loaded whether or not the user is VIP, so there is a fallback whenever no selection
        // applies.
        defaultProfile = DatabaseManager.profileManager.getDefaultProfile()
    }

    fun switchServer(serverInfoData: ServerInfoData) {
        // An existing profile for this server, if any, supplies extended settings to the new
        // profile, which then becomes the selection.
        val tempPro = DatabaseManager.profileManager.getProfileByServerId(serverInfoData.server_id)
        val profile = saveServer(serverInfoData, tempPro)
        switchProfile(profile)
    }

    fun connectServer(serverInfoData: ServerInfoData) {
        connectServerInfo = serverInfoData
        if (ApiProxy.isVip() && selectedProfile != null) {
            switchServer(serverInfoData)
        } else {
            // For non-VIP users, or when nothing is selected, the node is flagged as default and
            // stored as the default profile rather than the selection.
            serverInfoData.default_server = 1
            val tempPro = DatabaseManager.profileManager.getProfileByServerId(serverInfoData.server_id)
            defaultProfile = saveServer(serverInfoData, tempPro)
        }
    }

    fun isNodeUserSelected(): Boolean {
        return ApiProxy.isVip() && (selectedProfileId > 0 || selectedServerId > 0)
    }

    fun isTrialNodeConnected(): Boolean {
        // False until connectServer has been called.
        return connectServerInfo?.server_type == 2
    }

    /** 切换节点 */
    fun switchProfile(serverId: Int): Profile? {
        // Returns null and leaves the selection unchanged when no profile has this server id.
        val profile = DatabaseManager.profileManager.getProfileByServerId(serverId)
        if (profile != null) {
            switchProfile(profile)
        }
        return profile
    }

    fun switchProfile(profile: Profile) {
        // Only the server id is persisted here, and selectedProfileId is left as it was.
        saveServerId(profile.server_id)
        selectedProfile = profile
    }

    fun getServerId(): Int {
        val profile = currentProfile()
        // Gives -1 when there is neither a usable selection nor a default profile.
        return profile?.server_id ?: -1
    }

    fun updateServerId() {
        VpnPreference.setConnectedServerId(getServerId())
    }

    fun saveServerId(serverId: Int) {
        selectedServerId = serverId
        AppSharePreferenceUtils.setInt("serveId", serverId)
    }

    /** 当前使用节点 */
    fun currentProfile(): Profile? {
        // A stored selection is ignored for non-VIP users, so they get the default node while the
        // selection stays stored.
        if (ApiProxy.isVip() && selectedProfile != null) {
            return selectedProfile
        }
        return defaultProfile
    }

    /** 当前加速节点IP */
    fun currentServerIp(): String {
        val profile = currentProfile()
        return if (profile != null) {
            // Hosts are stored encrypted with the AES key and IV from Constants, and an empty host
            // is returned as it is without decrypting.
            if (profile.host.isNotEmpty()) {
                Encryptor.decrypt(Constants.aeskey, Constants.aesiv, profile.host)
            } else {
                profile.host
            }
        } else ""
    }

    fun saveServerList(linkedList: List<ServerInfoData>) {
        // Read before delAllPro because the old rows are gone afterwards, and its settings are
        // copied into each new profile.
        val pro = currentProfile()
        DatabaseManager.profileManager.delAllPro()
        updateCacheNode(pro, linkedList)
    }

    private var nodeUpdated = false
    fun getNodeUpdated(): Boolean {
        return nodeUpdated
    }

    /** 更新节点信息到缓存 */
    private fun updateCacheNode(pro: Profile?, linkedList: List<ServerInfoData>) {
        if (linkedList.isEmpty()) return
        // Set once a non-empty list is processed, and nothing in this object clears it.
        nodeUpdated = true
        var firstPro: Profile? = null
        var checkPro: Profile? = null
        for (server in linkedList) {
            if (StringUtils.isEmpty(server.server_ip)) continue

            val profile = saveServer(server, pro)
            if (firstPro == null) {
                firstPro = profile
            }
            // Example: for servers A with an empty ip, B, then C and D both marked default, A is
            // skipped, firstPro is B and checkPro ends as D, because the last default wins.
            if (server.default_server != null && server.default_server == 1) {
                checkPro = profile
            }
        }
        if (checkPro == null) {//如果没有默认加速节点，则设置为第一个节点
            checkPro = firstPro
        }
        // A VIP user keeps the current default unless refreshNode is set.
        if (refreshNode || !ApiProxy.isVip()) {
            defaultProfile = checkPro
        }
        if (selectedProfileId > 0 || selectedServerId > 0) {
            // Profiles were recreated, so the selection is looked up again by server id to get the
            // new object; a node gone from the new list stays selected, so the refresh replaces it.
            selectedProfile = DatabaseManager.profileManager.getProfileByServerId(selectedServerId) ?: selectedProfile
        }
    }

    private fun saveServer(serverInfoData: ServerInfoData, pro: Profile? = null): Profile {
        // A new Profile object is built on every call and passed to createProfile.
        val profile = Profile()
        profile.setServerInfo(serverInfoData)
        if (pro != null) {
            profile.extendProfile(pro)
        }
        DatabaseManager.profileManager.createProfile(profile)
        return profile
    }

    fun updateNodeList(context: Context, listener: ApiProxy.RequestListener<BaseDataResponse<List<ServerInfoData>>>) {
        ApiProxy.getDomesticServer(context, object : ApiProxy.RequestListener<BaseDataResponse<List<ServerInfoData>>> {
            override fun onSuccess(resp: BaseDataResponse<List<ServerInfoData>>) {
                // A null data field is treated as an empty list, so nothing is saved and the
                // caller gets code -1 instead of onSuccess.
                val dataList = resp.data.orEmpty()
                if (dataList.isNotEmpty()) {
                    // The list is stored before the caller is notified, so its onSuccess already
                    // sees the new profiles.
                    NodeManager.saveServerList(dataList)
                    listener.onSuccess(resp)
                } else {
                    listener.onFailed(-1, "暂无可用节点，请联系客服")
                }
            }

            // Login and failure callbacks go straight through to the caller.
            override fun onLoginRequired() = listener.onLoginRequired()

            override fun onFailed(code: Int, message: String) = listener.onFailed(code, message)
        })
    }

}
