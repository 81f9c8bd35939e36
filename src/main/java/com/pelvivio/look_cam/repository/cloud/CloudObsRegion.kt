package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.R
import java.util.TimeZone

/** A storage region for a device's cloud recordings; key is how the server names it. */
data class CloudObsRegion(
    val key: String,
    val labelResId: Int
)

object CloudObsRegions {
    val China = CloudObsRegion("cn", R.string.cloud_region_china)
    val AsiaPacific = CloudObsRegion("ap", R.string.cloud_region_asia_pacific)
    val Europe = CloudObsRegion("eu", R.string.cloud_region_europe)
    val Americas = CloudObsRegion("us", R.string.cloud_region_americas)

    val all: List<CloudObsRegion> = listOf(China, AsiaPacific, Europe, Americas)

    /**
     * The region nearest the phone's time zone, for devices whose user never chose one. Read
     * each time, so it follows a change of time zone.
     */
    val default: CloudObsRegion
        get() = forTimeZone(TimeZone.getDefault().id)

    fun forKey(key: String?): CloudObsRegion? = all.firstOrNull { it.key == key?.trim() }

    fun forTimeZone(timeZoneId: String): CloudObsRegion = when {
        timeZoneId in CHINA_ZONES -> China
        timeZoneId.startsWith("Europe/") || timeZoneId.startsWith("Africa/") -> Europe
        timeZoneId.startsWith("America/") || timeZoneId.startsWith("US/") || timeZoneId.startsWith("Canada/") -> Americas
        else -> AsiaPacific
    }

    private val CHINA_ZONES = setOf("Asia/Shanghai", "Asia/Chongqing", "Asia/Harbin", "Asia/Urumqi", "PRC")
}
