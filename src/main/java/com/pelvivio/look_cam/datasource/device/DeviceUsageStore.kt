package com.pelvivio.look_cam.datasource.device

/** Remembers when each camera's live preview was last opened, which orders the device list. */
interface DeviceUsageStore {
    /** Device id to the last preview time in ms. */
    fun readLastPreviewTimes(): Map<String, Long>

    fun writeLastPreviewTimes(lastPreviewAtByDevice: Map<String, Long>)
}

/** Keeps nothing: reads are empty and writes are dropped. */
object NoopDeviceUsageStore : DeviceUsageStore {
    override fun readLastPreviewTimes(): Map<String, Long> = emptyMap()

    override fun writeLastPreviewTimes(lastPreviewAtByDevice: Map<String, Long>) = Unit
}
