package com.pelvivio.look_cam.datasource.media

/**
 * The camera the user last worked with on the media pages (SD videos, cloud storage), so those
 * pages open on it again.
 */
interface MediaOperatePrefs {
    fun getLastDevFileOperateDeviceId(): String?

    /** null forgets the camera. */
    fun setLastDevFileOperateDeviceId(deviceId: String?)
}
