package com.pelvivio.look_cam.ppcs.media.cloud

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.ReturnCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs one FFmpeg command off the main thread. */
internal suspend fun runFfmpeg(arguments: List<String>): FFmpegSession =
    withContext(Dispatchers.IO) { FFmpegKit.executeWithArguments(arguments.toTypedArray()) }

internal val FFmpegSession.succeeded: Boolean
    get() = ReturnCode.isSuccess(getReturnCode())

/** The last line FFmpeg printed, which names what went wrong. */
internal fun FFmpegSession.failureReason(): String =
    getOutput().lineSequence().map { it.trim() }.lastOrNull { it.isNotEmpty() }.orEmpty()
