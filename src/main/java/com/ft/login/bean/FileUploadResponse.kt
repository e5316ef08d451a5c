/*
 * Upload response whose data payload is typed as FileData.
 */
package com.ft.login.bean

class FileUploadResponse : BaseDataResponse<FileData>()
