package com.pelvivio.look_cam.navigation

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A screen of the app. Every route belongs to one bottom tab, whose back stack it goes onto, and
 * carries an entry token that names this entry's handle, view model store and saved state, so two
 * entries of the same screen never share them.
 *
 * Sealed, so that the back stacks can be written to a Bundle and read back with the serializer the
 * plugin generates for the whole hierarchy.
 */
@Serializable
sealed interface LookCamRoute {
    val topLevelTab: LookCamTopLevelTab
    val entryToken: String

    /**
     * Sharing a just-configured camera. Its tab is the tab the Wi-Fi configuration was entered
     * from.
     */
    @Serializable
    data class DeviceShare(
        val deviceId: String,
        val entryTopLevelTab: LookCamTopLevelTab,
        val registrationEntryPoint: String = "",
        override val entryToken: String = newRouteEntryToken(),
    ) : LookCamRoute {
        override val topLevelTab: LookCamTopLevelTab
            get() = entryTopLevelTab
    }
}

/**
 * The root route of a tab. Navigating to one replaces the root of its tab's stack and drops the
 * routes above it instead of pushing.
 */
@Serializable
sealed interface LookCamTopLevelRoute : LookCamRoute

/** The five bottom tabs, in bar order. */
@Serializable
enum class LookCamTopLevelTab {
    Device,
    Photos,
    Videos,
    Message,
    More,
}

/** A token unique to one route entry. */
fun newRouteEntryToken(): String = UUID.randomUUID().toString()
