package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.ui.device.LanSearchUpdate
import kotlinx.coroutines.flow.Flow

/** Finds the cameras that answer on the phone's local network. */
interface LanSearchRepository {
    /** Progress as cameras answer, then Complete with all of them (or Failed). */
    fun search(): Flow<LanSearchUpdate>

    /** Ends a running search after its current round. */
    fun stop()
}
