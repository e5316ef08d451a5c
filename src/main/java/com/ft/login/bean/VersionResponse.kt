/*
 * Binds BaseDataResponse to VersionData and adds no members of its own.
 */
package com.ft.login.bean

class VersionResponse : BaseDataResponse<VersionData>()
