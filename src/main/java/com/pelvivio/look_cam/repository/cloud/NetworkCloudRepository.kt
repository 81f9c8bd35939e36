/*
 * Implements CloudRepository against the server over JSON posts, keeping region choices and
 * reports in MmkvCloudRegionPrefs and downloaded videos as files. Every server operation goes
 * through call, which adds deviceId to the body, passes transport errors through and turns a
 * nonzero code into an error; each operation supplies only its path, body fields and a parser for
 * data. All region paths end in reportRegion, which records what was last sent so later checks can
 * skip a repeat. downloadCloudVideo chains the signed address, fetch, remux, audio export and mux,
 * and removes its temporary files on every path out.
 */
package com.pelvivio.look_cam.repository.cloud

import android.content.Context
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.network.NetworkErrorMapper
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.cloud.MmkvCloudRegionPrefs
import com.pelvivio.look_cam.network.api.NetworkClient
import com.pelvivio.look_cam.payment.CloudPaymentConfig
import com.pelvivio.look_cam.ppcs.media.cloud.CloudAudioExportResult
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.CloudVideoRemuxer
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The vendor cloud over HTTP. Every operation posts JSON to cloud/<operation> and reads
 * {"code", "msg", "data"}: code 0 is success, any other code fails with the server's message.
 * Downloads fetch the file's signed address, then hand the file to the remuxer and the audio
 * steps, and keep the result as <CacheRootPath>/Video/<deviceId>-cloud-<fileId>.mp4 with its
 * details beside it.
 */
class NetworkCloudRepository(
    private val context: Context,
    private val logger: Logger,
    private val networkClient: NetworkClient,
    private val regionPrefs: MmkvCloudRegionPrefs,
    private val cloudVideoRemuxer: CloudVideoRemuxer,
    private val cloudDownloadAudioExporter: CloudDownloadAudioExporter,
    private val cloudDownloadAudioMuxer: CloudDownloadAudioMuxer,
) : BaseRepository(), CloudRepository {

    /**
     * getString and getBoolean throw JSONException when a field is missing, whereas optString
     * gives an empty string; the parser runs inside call's safeCallResult block.
     */
    override suspend fun getCloudDeviceInfo(deviceId: String): AppResult<CloudDeviceInfo> =
        call("device/info", deviceId) { data ->
            CloudDeviceInfo(
                deviceId = data.getString("deviceId"),
                cloudUploadEnabled = data.getBoolean("uploadEnabled"),
                obsRegionKey = data.optString("region"),
            )
        }

    /**
     * A stored choice wins; with none, or with a key matching no region, the region follows the
     * phone's current time zone, so the answer can change between calls.
     */
    override fun getCloudObsRegion(deviceId: String): CloudObsRegion =
        CloudObsRegions.forKey(regionPrefs.chosenRegionKey(deviceId)) ?: CloudObsRegions.default

    /**
     * Only serviceIsTimeout is required; the other fields fall back to an empty string or 0 when
     * absent, matching the model's defaults.
     */
    override suspend fun getCloudIndex(deviceId: String): AppResult<CloudIndexInfo> =
        call("service/index", deviceId) { data ->
            CloudIndexInfo(
                serviceIsTimeout = data.getInt("serviceIsTimeout"),
                endTime = data.optString("endTime"),
                serviceName = data.optString("serviceName"),
                recordType = data.optInt("recordType"),
                saveDay = data.optInt("saveDay"),
            )
        }

    /**
     * The answer must carry a segments array, and each segment both times.
     */
    override suspend fun loadCloudRuler(deviceId: String, day: String): AppResult<List<CloudRulerSegment>> =
        call("record/ruler", deviceId, JSONObject().put("day", day)) { data ->
            data.getJSONArray("segments").objects().map {
                CloudRulerSegment(beginTime = it.getString("beginTime"), endTime = it.getString("endTime"))
            }
        }

    /**
     * The page and limit echoed by the server, not the requested ones, go into CloudFilePage, so
     * canLoadMore works from what the server says it sent.
     */
    override suspend fun loadCloudFileList(deviceId: String, day: String, page: Int, limit: Int): AppResult<CloudFilePage> =
        call("record/files", deviceId, JSONObject().put("day", day).put("page", page).put("limit", limit)) { data ->
            CloudFilePage(
                page = data.getInt("page"),
                limit = data.getInt("limit"),
                total = data.getInt("total"),
                items = data.getJSONArray("items").objects().map {
                    CloudFileInfo(
                        fileId = it.getInt("fileId"),
                        name = it.getString("name"),
                        beginTime = it.getString("beginTime"),
                        endTime = it.getString("endTime"),
                        sizeBytes = it.getLong("sizeBytes"),
                        lastModifiedMs = it.getLong("lastModifiedMs"),
                    )
                },
            )
        }

    /**
     * Each address goes through networkClient.resolveUrl, as in getCloudFileSignedUrl, before a
     * player or fetch uses it.
     */
    override suspend fun loadCloudPlaybackSignedUrls(deviceId: String, beginTime: String): AppResult<List<CloudPlaySignedItem>> =
        call("record/play", deviceId, JSONObject().put("beginTime", beginTime)) { data ->
            data.getJSONArray("items").objects().map {
                CloudPlaySignedItem(
                    fileId = it.getInt("fileId"),
                    url = networkClient.resolveUrl(it.getString("url")),
                    beginTime = it.getString("beginTime"),
                    durationMs = it.getLong("durationMs"),
                )
            }
        }

    override suspend fun getCloudFileSignedUrl(deviceId: String, fileId: Int): AppResult<CloudSignedUrl> =
        call("record/url", deviceId, JSONObject().put("fileId", fileId)) { data ->
            CloudSignedUrl(url = networkClient.resolveUrl(data.getString("url")), expireTime = data.optString("expireTime"))
        }

    /**
     * The parser ignores data, so success only means the server answered code 0.
     */
    override suspend fun deleteCloudFiles(deviceId: String, beginTime: String, endTime: String): AppResult<Unit> =
        call("record/delete", deviceId, JSONObject().put("beginTime", beginTime).put("endTime", endTime)) { }

    override suspend fun deleteAllCloudFiles(deviceId: String): AppResult<Unit> =
        call("record/delete_all", deviceId) { }

    /**
     * Only orderId is required per order; a missing paid flag reads as false and missing texts as
     * empty.
     */
    override suspend fun loadCloudServiceHistory(deviceId: String): AppResult<List<CloudServiceOrder>> =
        call("service/history", deviceId) { data ->
            data.getJSONArray("orders").objects().map {
                CloudServiceOrder(
                    orderId = it.getString("orderId"),
                    serviceName = it.optString("serviceName"),
                    price = it.optString("price"),
                    payType = it.optInt("payType"),
                    isPaid = it.optBoolean("paid"),
                    createTime = it.optString("createTime"),
                    beginTime = it.optString("beginTime"),
                    endTime = it.optString("endTime"),
                )
            }
        }

    /** The price list follows the phone's locale: price type 1 for mainland China, 3 elsewhere. */
    override suspend fun loadCloudServicePriceList(deviceId: String): AppResult<CloudServicePriceList> =
        call("service/prices", deviceId, JSONObject().put("priceType", CloudPaymentConfig.cloudPriceType())) { data ->
            CloudServicePriceList(
                options = data.getJSONArray("options").objects().map {
                    // serviceId, recordType, saveDay, monthCount and price are required; a missing
                    // endTime becomes an empty string.
                    CloudServiceOption(
                        serviceId = it.getString("serviceId"),
                        recordType = it.getInt("recordType"),
                        saveDay = it.getInt("saveDay"),
                        monthCount = it.getInt("monthCount"),
                        price = it.getString("price"),
                        endTime = it.optString("endTime"),
                    )
                },
                messageOptions = data.getJSONArray("messageOptions").objects().map {
                    // Both the options and messageOptions arrays must be present in the answer.
                    CloudMessageOption(
                        serviceId = it.getString("serviceId"),
                        price = it.getString("price"),
                        isOpenMessage = it.optBoolean("isOpenMessage"),
                    )
                },
            )
        }

    override suspend fun createCloudOrder(deviceId: String, serviceId: String, payType: CloudPayType): AppResult<CloudOrderCreated> =
        call("order/create", deviceId, JSONObject().put("serviceId", serviceId).put("payType", payType.value)) { data ->
            CloudOrderCreated(
                orderId = data.getString("orderId"),
                aliPaySignPayStr = data.optString("aliPaySignPayStr"),
                weChatPayRequest = data.optJSONObject("weChatPayRequest")?.let {
                    // Built only when the answer carries weChatPayRequest, so orders without it
                    // keep null; once present, all seven fields are required.
                    CloudWeChatPayRequest(
                        appId = it.getString("appId"),
                        partnerId = it.getString("partnerId"),
                        prepayId = it.getString("prepayId"),
                        packageValue = it.getString("packageValue"),
                        nonceStr = it.getString("nonceStr"),
                        timeStamp = it.getString("timeStamp"),
                        sign = it.getString("sign"),
                    )
                },
            )
        }

    /**
     * Unlike the history, paid is required here and its absence fails the query.
     */
    override suspend fun queryCloudOrder(deviceId: String, orderId: String): AppResult<CloudOrderStatus> =
        call("order/query", deviceId, JSONObject().put("orderId", orderId)) { data ->
            CloudOrderStatus(orderId = data.getString("orderId"), isPaid = data.getBoolean("paid"))
        }

    override suspend fun confirmPayPalCloudOrder(deviceId: String, orderId: String, payPalOrderId: String): AppResult<Unit> =
        call("order/paypal_confirm", deviceId, JSONObject().put("orderId", orderId).put("payPalOrderId", payPalOrderId)) { }

    override suspend fun setCloudUploadEnabled(deviceId: String, enabled: Boolean): AppResult<Unit> =
        call("device/upload", deviceId, JSONObject().put("enabled", enabled)) { }

    /** The user's choice: reported, then kept as the device's region. */
    override suspend fun saveCloudObsRegion(deviceId: String, region: CloudObsRegion): AppResult<Unit> {
        val result = reportRegion(deviceId, region)
        // The choice is stored only after the server accepted it, so a failed save leaves the
        // previous choice in force for getCloudObsRegion.
        if (result is AppResult.Success) regionPrefs.setChosenRegionKey(deviceId, region.key)
        return result
    }

    /** Reports the region only when it, or the time zone, differs from the last report. */
    override suspend fun saveCloudObsRegionIfNeeded(deviceId: String, region: CloudObsRegion): AppResult<Unit> {
        // Compares the pair last recorded by reportRegion with the current one: a report of (eu,
        // Europe/Berlin) checked now as eu under Europe/Paris differs, so it is sent again.
        if (regionPrefs.reportedRegion(deviceId) == region.key to TimeZone.getDefault().id) return AppResult.Success(Unit)
        return reportRegion(deviceId, region)
    }

    /** Reports the region under the new time zone without taking it as the user's choice. */
    override suspend fun syncCloudObsRegionForTimeZoneChange(deviceId: String, region: CloudObsRegion): AppResult<Unit> =
        reportRegion(deviceId, region)

    private suspend fun reportRegion(deviceId: String, region: CloudObsRegion): AppResult<Unit> {
        // The zone is read once and used both in the body and in the record, so the stored report
        // matches what was sent.
        val timeZoneId = TimeZone.getDefault().id
        val result = call("device/region", deviceId, JSONObject().put("region", region.key).put("timeZone", timeZoneId)) { }
        if (result is AppResult.Success) regionPrefs.setReportedRegion(deviceId, region.key, timeZoneId)
        return result
    }

    override suspend fun downloadCloudVideo(
        deviceId: String,
        fileId: Int,
        displayName: String,
        lastModifiedMs: Long?,
        isCanceled: () -> Boolean,
        onUpdate: (CloudDownloadUpdate) -> Unit,
    ): AppResult<String> {
        // A failed address lookup is returned as it is, before any file is made.
        val signed = when (val result = getCloudFileSignedUrl(deviceId, fileId)) {
            is AppResult.Success -> result.data
            is AppResult.Error -> return result
        }
        val target = downloadedFile(deviceId, fileId)
        // The temporaries are named after the target, so each device and file pair has its own
        // set.
        val raw = File(target.parentFile, "${target.name}.download")
        val video = File(target.parentFile, "${target.name}.video.mp4")
        val audio = File(target.parentFile, "${target.name}.audio.m4a")
        try {
            // fetch returns false only on cancellation; HTTP and stream failures arrive as
            // IOException in the catch below.
            if (!fetch(signed.url, raw, isCanceled, onUpdate)) return canceled()
            onUpdate(CloudDownloadUpdate.Processing)
            if (!cloudVideoRemuxer.remux(raw, video)) return failed()
            // A failed audio export does not fail the download: audioFile is then null, and the
            // result is recorded as FallbackSilent with the exporter's message.
            val exported = cloudDownloadAudioExporter.export(raw, audio)
            val audioFile = (exported as? CloudAudioExportResult.Exported)?.audioFile
            if (!cloudDownloadAudioMuxer.mux(video, audioFile, target)) return failed()
            // Cancellation during processing is checked only here, after muxing, and the finished
            // target is then removed.
            if (isCanceled()) {
                target.delete()
                return canceled()
            }
            // The given time is set before details are built, so sizeBytes and lastModifiedMs are
            // read back from the file itself.
            lastModifiedMs?.let(target::setLastModified)
            writeDetails(
                target,
                DownloadedCloudVideo(
                    deviceId = deviceId,
                    fileId = fileId,
                    displayName = displayName,
                    absolutePath = target.absolutePath,
                    sizeBytes = target.length(),
                    lastModifiedMs = target.lastModified(),
                    audioExportStatus = if (audioFile != null) {
                        DownloadedCloudVideoAudioExportStatus.Exported
                    } else {
                        DownloadedCloudVideoAudioExportStatus.FallbackSilent
                    },
                    audioExportFailureMessage = (exported as? CloudAudioExportResult.Failed)?.message,
                ),
            )
            return AppResult.Success(target.absolutePath)
        } catch (failure: IOException) {
            logger.w(TAG, "download failed device=$deviceId file=$fileId", failure)
            target.delete()
            return AppResult.Error(message = NetworkErrorMapper.messageFor(failure), throwable = failure)
        } finally {
            // Runs on every path, early returns included, so only the target and its details file
            // can remain.
            raw.delete()
            video.delete()
            audio.delete()
        }
    }

    /**
     * Keeps files named <deviceId>-cloud-<n>.mp4 whose n parses as an integer: for device abc,
     * abc-cloud-42.mp4 gives fileId 42, while a temporary such as abc-cloud-42.mp4.video.mp4 fails
     * the parse and is skipped.
     */
    override fun listDownloadedCloudVideos(deviceId: String): List<DownloadedCloudVideo> =
        videoDir().listFiles { file -> file.name.startsWith("$deviceId$CLOUD_MARK") && file.name.endsWith(".mp4") }
            .orEmpty()
            .mapNotNull { file ->
                val fileId = file.name.removePrefix("$deviceId$CLOUD_MARK").removeSuffix(".mp4").toIntOrNull()
                    ?: return@mapNotNull null
                // Without readable details the entry falls back to the file name and the default
                // Exported status.
                readDetails(file) ?: DownloadedCloudVideo(
                    deviceId = deviceId,
                    fileId = fileId,
                    displayName = file.name,
                    absolutePath = file.absolutePath,
                    sizeBytes = file.length(),
                    lastModifiedMs = file.lastModified(),
                )
            }
            .sortedByDescending { it.lastModifiedMs }

    /**
     * Gives an empty string, not null, when the file is absent.
     */
    override fun getDownloadedCloudVideoPath(deviceId: String, fileId: Int): String =
        downloadedFile(deviceId, fileId).takeIf { it.isFile }?.absolutePath.orEmpty()

    /**
     * The details file goes first; the result reports only whether the video itself was deleted.
     */
    override fun deleteDownloadedCloudVideo(deviceId: String, fileId: Int): Boolean {
        val file = downloadedFile(deviceId, fileId)
        detailsFile(file).delete()
        return file.delete()
    }

    /** Posts to cloud/<operation> and parses the answer's data with parse. */
    private suspend fun <T> call(
        operation: String,
        deviceId: String,
        body: JSONObject = JSONObject(),
        parse: (JSONObject) -> T,
    ): AppResult<T> {
        // put writes deviceId into the body object the caller built, overriding any deviceId
        // already in it.
        val response = networkClient.postJson("cloud/$operation", body.put("deviceId", deviceId).toString())
        return when (response) {
            is AppResult.Error -> {
                logger.w(TAG, "$operation failed device=$deviceId code=${response.code}")
                response
            }
            is AppResult.Success -> safeCallResult {
                val json = JSONObject(response.data)
                val code = json.getInt("code")
                if (code != 0) {
                    logger.w(TAG, "$operation refused device=$deviceId code=$code")
                    // A blank msg falls back to the generic refusal text; the server's code stays
                    // on the error.
                    val message = json.optString("msg").takeIf { it.isNotBlank() }
                    AppResult.Error(code = code, message = message?.let(UiText::Dynamic) ?: UiText.Resource(R.string.cloud_error_refused))
                } else {
                    // An answer without data parses an empty object, which suits the empty parsers
                    // of change operations; parsers that require fields then throw.
                    AppResult.Success(parse(json.optJSONObject("data") ?: JSONObject()))
                }
            }
        }
    }

    /** Streams url into file; false when cancelled on the way. */
    private suspend fun fetch(
        url: String,
        file: File,
        isCanceled: () -> Boolean,
        onUpdate: (CloudDownloadUpdate) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Any non-2xx status becomes an IOException, which downloadCloudVideo turns into an
            // error result.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} for $url")
            // contentLengthLong is -1 when the length is unknown; coerced to 0, so such downloads
            // report total 0.
            val total = connection.contentLengthLong.coerceAtLeast(0L)
            var done = 0L
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        // Checked before each read of up to 16 KiB; returning false leaves the
                        // partial file for the caller's finally to delete.
                        if (isCanceled()) return@withContext false
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        onUpdate(CloudDownloadUpdate.Downloading(done, total))
                    }
                }
            }
            true
        } finally {
            connection.disconnect()
        }
    }

    private fun canceled(): AppResult<String> = AppResult.Error(message = UiText.Resource(R.string.cloudsd_download_canceled))

    private fun failed(): AppResult<String> = AppResult.Error(message = UiText.Resource(R.string.cloudsd_download_failed))

    /**
     * mkdirs on every call makes sure the folder exists before it is listed or written.
     */
    private fun videoDir(): File = File(CacheRootPath.get(context), "Video").apply { mkdirs() }

    /**
     * Device abc and file 42 give <cache root>/Video/abc-cloud-42.mp4; listing and readDetails
     * parse this same pattern back.
     */
    private fun downloadedFile(deviceId: String, fileId: Int): File = File(videoDir(), "$deviceId$CLOUD_MARK$fileId.mp4")

    // Details live in a hidden folder beside the videos, so listings of the videos do not see them.
    private fun detailsFile(video: File): File = File(File(video.parentFile, ".cloud"), "${video.name}.json")

    /**
     * Only the name and audio outcome are stored; device, file id, size and time are rebuilt from
     * the video's name and file when read. A null failure message makes JSONObject.put leave that
     * key out.
     */
    private fun writeDetails(video: File, details: DownloadedCloudVideo) {
        val file = detailsFile(video).apply { parentFile?.mkdirs() }
        file.writeText(
            JSONObject()
                .put("displayName", details.displayName)
                .put("audioExportStatus", details.audioExportStatus.name)
                .put("audioExportFailureMessage", details.audioExportFailureMessage)
                .toString()
        )
    }

    private fun readDetails(video: File): DownloadedCloudVideo? {
        // A missing or unparsable details file gives null, so the caller builds the entry from the
        // file alone.
        val json = runCatching { JSONObject(detailsFile(video).readText()) }.getOrNull() ?: return null
        val deviceId = video.name.substringBefore(CLOUD_MARK)
        return DownloadedCloudVideo(
            deviceId = deviceId,
            fileId = video.name.removePrefix("$deviceId$CLOUD_MARK").removeSuffix(".mp4").toInt(),
            displayName = json.optString("displayName").ifBlank { video.name },
            absolutePath = video.absolutePath,
            sizeBytes = video.length(),
            lastModifiedMs = video.lastModified(),
            audioExportStatus = runCatching {
                // An unknown or missing status reads as Exported, and a blank failure message as
                // null.
                DownloadedCloudVideoAudioExportStatus.valueOf(json.getString("audioExportStatus"))
            }.getOrDefault(DownloadedCloudVideoAudioExportStatus.Exported),
            audioExportFailureMessage = json.optString("audioExportFailureMessage").takeIf { it.isNotBlank() },
        )
    }

    /**
     * Throws JSONException if any element is not an object.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private companion object {
        const val TAG = "NetworkCloudRepository"
        const val CLOUD_MARK = "-cloud-"
        const val BUFFER_SIZE = 16 * 1024
    }
}
