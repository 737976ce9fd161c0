package com.almerex.rescue.technician.update

import com.google.gson.annotations.SerializedName

/**
 * 版本清单里的一条发布信息。Every field has a default, so Gson keeps it when the key is missing.
 */
data class UpdateInfo(
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String = "",
    @SerializedName("notes") val notes: String? = null,
    /** 安装包字节数；0 表示未知。 */
    @SerializedName("size") val size: Long = 0,
    /** APK 下载地址。 */
    @SerializedName("url") val url: String = "",
    @SerializedName("force") val force: Boolean = false,
) {
    /** 强制更新：弹窗不可关闭，且不受自动更新开关影响。 */
    val isBlocking: Boolean get() = force
}
