package com.pelvivio.look_cam.ppcs.media.devfile

/**
 * One page of the SD-card (TF) video list as the camera reports it. result is the camera's code
 * (0 ok, -1 no file, -2 no card, -3 card error); allCount is the number of files on the card.
 */
data class TfVideoListPageEntity(
    val page: Int,
    val count: Int,
    val allCount: Int,
    val result: Int,
    val items: List<TfVideoFileEntity>,
)

/** One file on the card; patch is its path on the card, timeSeconds its recording time. */
data class TfVideoFileEntity(
    val name: String,
    val patch: String,
    val sizeBytes: Long,
    val timeSeconds: Long,
)
