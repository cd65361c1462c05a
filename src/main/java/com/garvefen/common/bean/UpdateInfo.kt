package com.garvefen.common.bean

/**
 * The newest app version (apk/info): its version name, what it brings, where the APK is, and the
 * installed versions that must update.
 */
data class UpdateInfo(
    var version: String? = null,
    var update_info: String? = null,
    var url: String? = null,
    var forceUpdateVersionsList: List<String>? = null
)
