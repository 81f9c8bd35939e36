package com.pelvivio.look_cam.review

/**
 * Decides when the app asks for a rating on its own: not before the user has had a camera for a
 * while, and only once.
 */
interface ReviewPromptTracker {
    /** Called whenever the device list shows at least one camera. */
    fun recordDevicePresent(nowMs: Long)

    /** True once when the prompt is due; the request counts as made from then on. */
    fun consumeEligibleRequest(nowMs: Long): Boolean
}

object NoopReviewPromptTracker : ReviewPromptTracker {
    override fun recordDevicePresent(nowMs: Long) = Unit

    override fun consumeEligibleRequest(nowMs: Long): Boolean = false
}

/** firstDevicePresentAtMs is 0 until a camera was first seen. */
data class ReviewPromptState(
    val firstDevicePresentAtMs: Long = 0L,
    val requested: Boolean = false,
)

interface ReviewPromptStateStore {
    fun read(): ReviewPromptState

    fun write(state: ReviewPromptState)
}

class PersistentReviewPromptTracker(
    private val store: ReviewPromptStateStore,
) : ReviewPromptTracker {

    @Synchronized
    override fun recordDevicePresent(nowMs: Long) {
        val state = store.read()
        if (state.firstDevicePresentAtMs == 0L) store.write(state.copy(firstDevicePresentAtMs = nowMs))
    }

    @Synchronized
    override fun consumeEligibleRequest(nowMs: Long): Boolean {
        val state = store.read()
        val eligible = !state.requested &&
            state.firstDevicePresentAtMs > 0L &&
            nowMs - state.firstDevicePresentAtMs >= MIN_DEVICE_PRESENCE_MS
        if (eligible) store.write(state.copy(requested = true))
        return eligible
    }

    private companion object {
        /** Three days with a camera before the first prompt. */
        const val MIN_DEVICE_PRESENCE_MS = 3L * 24 * 60 * 60 * 1000
    }
}
