/*
 * Uploads files to the server through HttpSend, with a MoneyBoxCallback that reports server
 * success, server failure or a transport error. The crash path picks the newest plain file in the
 * crashLog folder under the external cache, posts it alone with operation type 2, and deletes that
 * folder's files only after a success that carries data. The multi-file path replaces each input
 * with the file Utils.zipImageFile returns, posts them together, clears the zipImage files on any
 * server success, and hands failures to the caller's onError. Calls share nothing but the TAG used
 * in the logs.
 */
package com.ft.login.activity.helper

import android.content.Context
import android.util.Log
import com.ft.login.bean.FileUploadResponse
import com.ft.login.http.HttpSend
import com.ft.login.http.callback.MoneyBoxCallback
import com.ft.login.utils.Utils
import com.github.shadowsocks.utils.Constants
import java.io.File
import okhttp3.Headers

class UploadHelper {
    val TAG = "UploadHelper"

    fun uploadCrashFile(context: Context){
        crashFileUpload(context)
    }

    // Uploads the most recently modified crash log and clears the directory on success
    private fun crashFileUpload(context: Context) {
        val externalCacheDir = context.externalCacheDir
        val crashLogDir = File(externalCacheDir, "crashLog")
        if (!crashLogDir.exists()){
            return
        }
        var lastFile: File? = null
        // listFiles returns null for a non-directory or an I/O error, so no file is picked and the
        // method returns below.
        crashLogDir.listFiles()?.forEach {
            // A file becomes the pick only if it is newer than the current pick, and directories
            // are never picked. Example: file a (time 100), directory d (300), file b (200) gives
            // b.
            if (lastFile == null || (it.lastModified() > lastFile!!.lastModified())) {
                if (!it.isDirectory) {
                    lastFile = it
                }
            }
        }
        if (lastFile == null) {
            return
        }
        Log.e(TAG, "crashFileUpload: upload file: ${(lastFile!!.absoluteFile)}")
        // Every file under crashLog is deleted, not only the one uploaded. On failure they stay,
        // so a later call can try again.
        uploadFile(context, 2, lastFile!!) {
            Utils.deleteFilesUnderDirectory(context, "crashLog")
        }
    }

    /**
     * onSuccess runs only when the server reports success and the response has data; it gets that
     * data's file_name.
     */
    private fun uploadFile(context: Context, type: Int, file: File, onSuccess: ((name: String?) -> Unit)? = null) {
        HttpSend.postFile(context).url(Constants.URL_CGI2 + "/files_upload")
            .addParam("oper_type", type.toString())
            .file(file).buildRequestCall()
            .execute(object : MoneyBoxCallback<FileUploadResponse>() {
                override fun onServerHandleSuccess(response: FileUploadResponse, headers: Headers?) {
                    Log.e(TAG, "crashFileUpload: upload success")
                    response.data?.let {
                        Log.e(TAG, "crashFileUpload: upload success, file name:${it.file_name}")
                        onSuccess?.invoke(it.file_name)
                    }
                }

                override fun onServerHandleFail(errorCode: Int, errorMsg: String?, jsonObject: FileUploadResponse?) {
                    Log.e(TAG, "crashFileUpload: upload server failed, message:$errorMsg")
                }

                override fun onError(e: Exception) {
                    Log.e(TAG, "crashFileUpload: upload failed, error: ${e.message}")
                }
            })
    }

    /**
     * Unlike uploadFile, this reports failures to onError: the server's code on a server failure,
     * or -1 on a transport error.
     */
    fun uploadFiles(context: Context, type: Int, uploadFiles: List<File>,
                    onSuccess: ((name: String?) -> Unit)? = null,
                    onError: ((code: Int, msg: String?) -> Unit)? = null) {
        val fileList: MutableList<File> = mutableListOf()
        uploadFiles.forEach { rawFile ->
            val zipImageFile: File = Utils.zipImageFile(context, rawFile, "zipImage")
            fileList.add(zipImageFile)
        }
        HttpSend.postFile(context).url(Constants.URL_CGI2 + "/multi_files_upload")
            .addParam("oper_type", type.toString())
            .fileList(fileList)
            .buildRequestCall()
            .execute(object : MoneyBoxCallback<FileUploadResponse>() {
                override fun onServerHandleSuccess(response: FileUploadResponse, headers: Headers?) {
                    Log.e(TAG, "crashFileUpload: upload success")
                    // Clearing happens before the data check, so the zipImage files are removed
                    // even when the response has no data.
                    Utils.deleteFilesUnderDirectory(context, "zipImage")
                    response.data?.let {
                        Log.e(TAG, "crashFileUpload: upload success, file name:${it.file_name}")
                        onSuccess?.invoke(it.file_name)
                    }
                }

                override fun onServerHandleFail(errorCode: Int, errorMsg: String?, jsonObject: FileUploadResponse?) {
                    Log.e(TAG, "crashFileUpload: upload server failed, message:$errorMsg")
                    onError?.invoke(errorCode, errorMsg)
                }

                override fun onError(e: Exception) {
                    Log.e(TAG, "crashFileUpload: upload failed, error: ${e.message}")
                    onError?.invoke(-1, e.message)
                }
            })
    }

}
