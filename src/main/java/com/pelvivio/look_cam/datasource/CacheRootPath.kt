package com.pelvivio.look_cam.datasource

import android.content.Context
import java.io.File

/**
 * Where the app keeps its media files. The root holds "Photo" and "Video" (snapshots, recordings
 * and SD-card downloads) that the Photos and Videos tabs list.
 */
object CacheRootPath {

    /** The app's external files folder, or its internal one when no external storage is mounted. */
    fun get(context: Context): File = context.getExternalFilesDir(null) ?: context.filesDir

    /** Live view writes its snapshots and recordings under the media root. */
    fun livePreviewDir(context: Context): File = get(context)

    /** Segments fetched for cloud playback: a cache the system may clear. */
    fun cloudPlaybackDir(context: Context): File = File(context.cacheDir, "cloud_playback")
}
