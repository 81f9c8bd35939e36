package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.result.AppResult

/** Finds the camera id that belongs to a 4G camera's IMEI. */
interface ImeiDeviceLookupRepository {
    /** The camera id as the lookup server knows it; an Error when it knows none or cannot answer. */
    suspend fun lookupDeviceId(imei: String): AppResult<String>
}
