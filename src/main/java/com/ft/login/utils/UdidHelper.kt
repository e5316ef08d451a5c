/*
 * Supplies a device identifier that is computed lazily, cached in memory and persisted to a file.
 * On first use it reads the file and keeps the content if it passes verifyUdid. Otherwise it
 * builds a new value from device identifiers and writes that value back to the file. Without
 * READ_EXTERNAL_STORAGE permission nothing is loaded, so getUdid returns an empty string and a
 * later call tries again.
 */
package com.ft.login.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.github.shadowsocks.ShadowsocksApplication
import com.github.shadowsocks.utils.Constants
import java.io.File
import java.util.Locale

object UdidHelper {
    private var udid    = ""

    fun getUdid(): String {
        synchronized(udid) {
            ensure()
            return udid
        }
    }

    fun ensureUdid() {
        synchronized(udid) {
            ensure()
        }
    }

    private fun ensure() {
        if (TextUtils.isEmpty(udid)) {
            val context = ShadowsocksApplication.app
            // Returning here leaves udid empty, so the next call repeats the whole attempt.
            if (!checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) return
            val udidDir = File(DirectoryPath.getUUIDFileDir(context))
            if (!udidDir.exists()) {
                udidDir.mkdirs()
            }

            val udidFileName = DirectoryPath.getUUIDFileName()
            val udidFile = File(udidDir.absolutePath + File.separator + udidFileName)
            if (udidFile.exists()) {
                val temp = FileUtilsUUID.getFileContent(udidFile).trim()
                // Content that fails verification is ignored, and the block below replaces the
                // file with a freshly built value.
                if (verifyUdid(temp)) {
                    udid = temp
                }
            }
            if (TextUtils.isEmpty(udid)) {
                udid = build()
                FileUtilsUUID.writeTxtToFile(udid, udidDir.absolutePath, udidFileName)
            }
        }
    }

    private fun build(): String {
        val context = ShadowsocksApplication.app
        // A missing IMEI or MAC address contributes an empty string, so the key can consist of the
        // Android ID alone.
        val key = getImei(context) + getMac() + DeviceIdUtils.getAndroidID()
        val md5Str = AbMd5.getMD5String(key.lowercase(Locale.US)).lowercase(Locale.US)
        // The result is the 32-character lowercase MD5 followed by the CRC of that MD5
        // concatenated with Constants.uuidkey, which is the layout verifyUdid checks.
        return  md5Str + (md5Str + Constants.uuidkey).toByteArray().getCRC()
    }

    private fun verifyUdid(udid: String): Boolean {
        // A stored value must be exactly 36 characters long: 32 for the MD5 part, with the rest
        // holding the CRC suffix.
        if (udid.length != 36) {
            return false
        }
        val md5Str = udid.substring(0, 32)
        val str =  udid.substring(32)
        return str == (md5Str + Constants.uuidkey).toByteArray().getCRC()
    }


    private fun getImei(context: Context): String {
        var imei = ""
        if (checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            imei = DeviceIdUtils.getIMEI(context)?:""
        }
        return imei
    }

    private fun getMac(): String {
        return DeviceIdUtils.getMacAddress() ?: ""
    }

    private fun checkSelfPermission(context: Context, permission: String): Boolean {
        // Both branches return the permission check result, which is then compared against
        // PERMISSION_GRANTED.
        val checkSelfPermission: Int = if (Build.VERSION.SDK_INT >= 23) {
            ContextCompat.checkSelfPermission(context, permission)
        } else {
            ActivityCompat.checkSelfPermission(context, permission)
        }
        return checkSelfPermission == PackageManager.PERMISSION_GRANTED
    }
}
