/*
 * Stores ReviewPromptState as two MMKV keys, one for the first time a camera was seen and one for
 * whether the prompt was requested. Missing keys read as 0 and false, so a fresh install reads as
 * no camera seen and nothing requested.
 */
package com.pelvivio.look_cam.review

import android.content.Context
import com.tencent.mmkv.MMKV

/** Keeps the review prompt state in its own MMKV file; MMKVManager.initialize runs first. */
class MmkvReviewPromptStateStore(context: Context) : ReviewPromptStateStore {
    /**
     * The lazy delegate opens MMKV only on the first read or write, so building the store does no
     * disk work.
     */
    private val mmkv by lazy {
        MMKV.initialize(context)
        MMKV.mmkvWithID(MMKV_ID)
    }

    override fun read(): ReviewPromptState = ReviewPromptState(
        firstDevicePresentAtMs = mmkv.decodeLong(KEY_FIRST_DEVICE_PRESENT_AT, 0L),
        requested = mmkv.decodeBool(KEY_REQUESTED, false),
    )

    override fun write(state: ReviewPromptState) {
        mmkv.encode(KEY_FIRST_DEVICE_PRESENT_AT, state.firstDevicePresentAtMs)
        mmkv.encode(KEY_REQUESTED, state.requested)
    }

    private companion object {
        const val MMKV_ID = "review_prompt"
        const val KEY_FIRST_DEVICE_PRESENT_AT = "first_device_present_at_ms"
        const val KEY_REQUESTED = "requested"
    }
}
