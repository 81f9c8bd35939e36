package com.pelvivio.look_cam.repository.message

import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.datasource.device.DeviceLocalDataSource
import com.pelvivio.look_cam.datasource.message.AlarmMessageLocalDataSource
import com.pelvivio.look_cam.datasource.message.MessageRemoteDataSource
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the message server and keeps each camera's first page on the phone. When the phone can't
 * reach the server at all, the first page answers from that copy; a server that answers with an
 * error stays an error. Copies of cameras that are no longer saved are dropped as pages are saved.
 */
class LocalMessageRepository(
    private val localDataSource: AlarmMessageLocalDataSource,
    private val preferencesLocalDataSource: DeviceLocalDataSource,
    private val remoteDataSource: MessageRemoteDataSource,
    private val logger: Logger,
) : BaseRepository(), MessageRepository {

    override suspend fun loadMessages(deviceId: String, page: Int, pageSize: Int): AppResult<AlarmMessagePage> =
        refreshMessages(deviceId, page, pageSize)

    override suspend fun refreshMessages(deviceId: String, page: Int, pageSize: Int): AppResult<AlarmMessagePage> =
        withContext(Dispatchers.IO) {
            val id = deviceId.trim()
            val result = remoteDataSource.fetchMessages(id, page, pageSize)
            if (page != 1) return@withContext result
            when (result) {
                is AppResult.Success -> {
                    safeCall {
                        localDataSource.saveFirstPage(result.data)
                        localDataSource.retainDevices(preferencesLocalDataSource.readDeviceList().map { it.deviceId }.toSet())
                    }
                    result
                }
                is AppResult.Error -> {
                    val copy = (result.throwable as? IOException)?.let { safeCall { localDataSource.readFirstPage(id) } }
                    val page1 = (copy as? AppResult.Success)?.data
                    if (page1 == null) {
                        result
                    } else {
                        logger.i(TAG, "messages.offline.copy device=$id count=${page1.messages.size}")
                        AppResult.Success(page1)
                    }
                }
            }
        }

    private companion object {
        const val TAG = "MessageRepo"
    }
}
