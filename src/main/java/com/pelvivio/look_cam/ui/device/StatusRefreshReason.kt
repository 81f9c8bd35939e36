/*
 * Defines the reasons a status refresh can be triggered, each fixing whether the first wave of
 * refresh is forced.
 */
package com.pelvivio.look_cam.ui.device

internal sealed interface StatusRefreshReason {
    /**
     * True for manual reconnect, pull-to-refresh and device list changes; false for initial auto
     * load and the default reason.
     */
    val forceFirstWaveRefresh: Boolean

    data object ManualReconnect : StatusRefreshReason {
        override val forceFirstWaveRefresh: Boolean = true
    }

    data object ManualPullToRefresh : StatusRefreshReason {
        override val forceFirstWaveRefresh: Boolean = true
    }

    data object InitialAutoLoad : StatusRefreshReason {
        override val forceFirstWaveRefresh: Boolean = false
    }

    data class DeviceListChanged(
        val affectedDeviceIds: Set<String>
    ) : StatusRefreshReason {
        override val forceFirstWaveRefresh: Boolean = true
    }

    data object Default : StatusRefreshReason {
        override val forceFirstWaveRefresh: Boolean = false
    }
}
