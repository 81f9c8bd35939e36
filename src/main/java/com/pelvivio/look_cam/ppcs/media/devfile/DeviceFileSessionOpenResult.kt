package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease

/** A lease on a session opened for device-file work, or why it could not be opened. */
internal sealed interface DeviceFileSessionOpenResult {
    data class Success(val lease: PpcsSessionLease) : DeviceFileSessionOpenResult

    data class Failure(val reason: DeviceFileSessionOpenFailureReason) : DeviceFileSessionOpenResult
}
