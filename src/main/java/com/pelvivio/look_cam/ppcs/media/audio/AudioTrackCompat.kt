/*
 * Builds the AudioTrack that plays 16-bit mono PCM as a stream tagged as speech media. The caller
 * owns the returned track and writes PCM to it over time.
 */
package com.pelvivio.look_cam.ppcs.media.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

/**
 * Keeps no state: each call returns a new, independent track. The track uses MODE_STREAM, so
 * samples are written as they arrive rather than loaded once.
 */
object AudioTrackCompat {
    /**
     * A streaming track for 16-bit mono PCM at sampleRate, with bufferSize bytes of buffer.
     */
    fun createPlaybackTrack(sampleRate: Int, bufferSize: Int): AudioTrack =
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
}
