/*
 * Opens native sessions through PpcsSdkImpl, but only after making sure the SDK is initialized,
 * and closes them by handle. Failures come back as codes instead of exceptions.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.PpcsSdkImpl

/** Opens and closes native sessions. [open] returns the session handle, or a negative SDK error code. */
interface PpcsConnector {
    fun open(route: PpcsConnectRoute): Int

    fun close(sessionId: Int)
}

class PpcsSdkConnector(
    private val logger: Logger,
    private val sdk: PpcsSdkImpl,
) : PpcsConnector {
    override fun open(route: PpcsConnectRoute): Int {
        // When the SDK cannot be initialized, no connect is tried and the caller gets
        // ERROR_NOT_INITIALIZED instead of a handle.
        if (!sdk.ensureInitialized()) {
            logger.w(TAG, "open.skip reason=sdkNotInitialized real=${route.realDeviceId}")
            return PpcsSdkImpl.ERROR_NOT_INITIALIZED
        }
        return sdk.connect(route.realDeviceId, route.lanSearch)
    }

    override fun close(sessionId: Int) {
        sdk.close(sessionId)
    }

    private companion object {
        const val TAG = "PpcsSdkConnector"
    }
}
