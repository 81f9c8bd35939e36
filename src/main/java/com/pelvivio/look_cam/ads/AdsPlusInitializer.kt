package com.pelvivio.look_cam.ads

import android.content.Context
import com.adp.sdk.ADP
import com.pelvivio.look_cam.common.log.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Starts the ads SDK once per process. The outcome is replayed to late collectors, so a screen
 * that starts collecting after the SDK is up still hears READY.
 */
object AdsPlusInitializer {
    enum class InitEvent { READY, FAILED }

    private val started = AtomicBoolean(false)
    private val _initEvents = MutableSharedFlow<InitEvent>(replay = 1, extraBufferCapacity = 1)
    val initEvents: SharedFlow<InitEvent> = _initEvents.asSharedFlow()

    fun isReady(): Boolean = ADP.isInitSuccess()

    fun initialize(context: Context, logger: Logger) {
        if (!started.compareAndSet(false, true)) return
        ADP.init(context.applicationContext, ADP_APP_ID) { success ->
            logger.i(TAG, "adp.init success=$success")
            if (!success) {
                // A later consent may try again.
                started.set(false)
            }
            _initEvents.tryEmit(if (success) InitEvent.READY else InitEvent.FAILED)
        }
    }

    private const val TAG = "AdsPlus"
    private const val ADP_APP_ID = "YOUR_ADP_APP_ID"
}
