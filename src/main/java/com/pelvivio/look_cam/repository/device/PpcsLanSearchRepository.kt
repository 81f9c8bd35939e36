/*
 * Turns the SDK's LAN search rounds into UI updates. Each list the client emits becomes a progress
 * update, the last list becomes the completion, and any thrown error becomes a failure update.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.discovery.PpcsLanSearchClient
import com.pelvivio.look_cam.ui.device.LanSearchUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** The LAN search of the PPCS SDK; its rounds block, so they run on the IO dispatcher. */
class PpcsLanSearchRepository(
    private val client: PpcsLanSearchClient,
) : LanSearchRepository {

    override fun search(): Flow<LanSearchUpdate> = flow {
        // Holds the latest round's list so that Complete can repeat it. It stays empty when the
        // client emits nothing, and Complete then carries an empty list.
        var devices = emptyList<LanSearchDevice>()
        client.search().collect { found ->
            devices = found.map { LanSearchDevice(deviceId = it.deviceId, ipAddress = it.ip) }
            emit(LanSearchUpdate.Progress(devices))
        }
        emit(LanSearchUpdate.Complete(devices))
    }.catch { error ->
        emit(LanSearchUpdate.Failed(UiText.Dynamic(error.message.orEmpty())))
    }.flowOn(Dispatchers.IO)

    override fun stop() {
        client.stop()
    }
}
