/*
 * Holds the immutable display state of one video entry: file metadata, origin, download status,
 * and the selection and progress flags.
 */
package com.pelvivio.look_cam.ui.videos

/**
 * Only path, name, lastModified and sizeBytes are required; the other fields default to an Sd,
 * ReadyToDownload entry with selection and progress turned off.
 */
data class VideoItemUi(
    val path: String,
    val name: String,
    val lastModified: Long,
    val sizeBytes: Long,
    val source: VideoSource = VideoSource.Sd,
    val cloudFileId: Int? = null,
    val localPath: String? = null,
    val viewedThumbnailKey: String? = null,
    val status: VideoFileStatus = VideoFileStatus.ReadyToDownload,
    val showSelection: Boolean = false,
    val selected: Boolean = false,
    val showInlineProgress: Boolean = false,
    val downloadProgressPercent: Int = 0,
    val downloadProgressIndeterminate: Boolean = false,
    val showCancelAction: Boolean = false
)
