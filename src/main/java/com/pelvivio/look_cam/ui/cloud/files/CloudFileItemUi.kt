/*
 * Describes one row of the cloud file list. It carries the file's identity and metadata, its
 * source and format, and its local and converted paths. It also holds legacy conversion and
 * download status with progress, plus flags that decide whether the row shows selection and an
 * action button.
 */
package com.pelvivio.look_cam.ui.cloud.files

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.LegacyCloudConversionState
import com.pelvivio.look_cam.ui.download.DownloadTaskPhase

/**
 * itemKey defaults to the fileId plus the local path, so fileId 7 with no path gives "cloud:7:",
 * and the same file with a local path gets a different key.
 */
data class CloudFileItemUi(
    val fileId: Int,
    val name: String,
    val lastModified: Long,
    val sizeBytes: Long,
    val source: CloudFileSource = CloudFileSource.Cloud,
    val format: CloudFileFormat = CloudFileFormat.Mp4,
    val localPath: String? = null,
    val viewedThumbnailKey: String? = null,
    val itemKey: String = "cloud:$fileId:${localPath.orEmpty()}",
    val legacyKey: String? = null,
    val convertedMp4Path: String? = null,
    val legacyConversionState: LegacyCloudConversionState = LegacyCloudConversionState.NotRequested,
    val status: CloudFileStatus = CloudFileStatus.ReadyToDownload,
    val downloadPhase: DownloadTaskPhase = DownloadTaskPhase.Downloading,
    val progressPercent: Int = 0,
    val progressIndeterminate: Boolean = false,
    val showSelection: Boolean = false,
    val selected: Boolean = false,
    val showActionButton: Boolean = true,
    val actionIsPause: Boolean = false,
    val audioExportWarning: UiText? = null,
)
