/*
 * Collects AdsPlus initialization events and, when READY arrives, asks whichever feed ad binder
 * the shared state holds at that moment to refresh with refreshForConsent(false).
 */
package com.pelvivio.look_cam.ui.device

import androidx.compose.runtime.MutableState

import com.pelvivio.look_cam.ads.AdsPlusInitializer
import com.pelvivio.look_cam.ads.DeviceFeedAdBinder
import com.pelvivio.look_cam.di.ServiceLocator

import kotlinx.coroutines.flow.FlowCollector

/**
 * 把 AdsPlus 初始化事件转交给设备列表的信息流广告 binder；非 `READY` 事件只记录日志并跳过。
 */
internal class FeedAdInitCollector(
    private val feedAdBinderState: MutableState<DeviceFeedAdBinder?>
) : FlowCollector<AdsPlusInitializer.InitEvent> {
    override suspend fun emit(value: AdsPlusInitializer.InitEvent) {
        if (value != AdsPlusInitializer.InitEvent.READY) {
            ServiceLocator.logger.w("AdsPlus", "skip ads because AdsPlus init event=$value")
            return
        }
        // The safe call turns READY into a no-op if the state holds null, and this collector does
        // not retry once a binder appears later.
        feedAdBinderState.value?.refreshForConsent(false)
    }
}
