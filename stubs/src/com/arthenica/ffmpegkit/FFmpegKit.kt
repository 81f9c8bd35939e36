/*
 * Stand-in for FFmpegKit (com.arthenica.ffmpegkit, not served), with only the members the project calls: an FFmpeg
 * run with its arguments hands on to the ffmpeg command of this machine (Debian's /usr/bin/ffmpeg, found on the PATH),
 * waits for it, and keeps its exit code and what it printed.
 */
package com.arthenica.ffmpegkit

object FFmpegKit {
    @JvmStatic
    fun executeWithArguments(arguments: Array<String>): FFmpegSession {
        val command = listOf("ffmpeg", "-nostdin", "-hide_banner") + arguments
        return try {
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            // ffmpeg -nostdin reads no input, so it ends once its output is read to the end.
            val output = process.inputStream.bufferedReader().readText()
            FFmpegSession(ReturnCode(process.waitFor()), output)
        } catch (e: Exception) {
            FFmpegSession(ReturnCode(ReturnCode.CANCEL), e.toString())
        }
    }
}

/** One finished FFmpeg run. */
class FFmpegSession internal constructor(
    private val returnCode: ReturnCode,
    private val output: String,
) {
    fun getReturnCode(): ReturnCode = returnCode

    fun getOutput(): String = output
}

/** An FFmpeg exit code: 0 is success. */
class ReturnCode(private val value: Int) {
    override fun toString(): String = value.toString()

    companion object {
        const val SUCCESS: Int = 0
        const val CANCEL: Int = 255

        @JvmStatic
        fun isSuccess(returnCode: ReturnCode?): Boolean = returnCode?.value == SUCCESS
    }
}
