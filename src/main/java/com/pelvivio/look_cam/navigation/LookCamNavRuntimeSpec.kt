package com.pelvivio.look_cam.navigation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.pelvivio.look_cam.R

/** What the host's bottom bar shows, and on which routes. */
object LookCamNavRuntimeSpec {
    /** One bar item: the tab it selects, its icon and its title. */
    data class BottomNavItem(
        val tab: LookCamTopLevelTab,
        @param:DrawableRes val iconRes: Int,
        @param:StringRes val titleRes: Int,
    )

    /** The bar items in bar order, one per tab. */
    val bottomNavItems: List<BottomNavItem> = listOf(
        BottomNavItem(LookCamTopLevelTab.Device, R.drawable.ic_tab_device, R.string.nav_tab_device),
        BottomNavItem(LookCamTopLevelTab.Photos, R.drawable.ic_tab_photos, R.string.nav_tab_photos),
        BottomNavItem(LookCamTopLevelTab.Videos, R.drawable.ic_tab_videos, R.string.nav_tab_videos),
        BottomNavItem(LookCamTopLevelTab.Message, R.drawable.ic_tab_message, R.string.nav_tab_message),
        BottomNavItem(LookCamTopLevelTab.More, R.drawable.ic_tab_more, R.string.nav_tab_more),
    )

    /** The bar belongs to the tab roots; every screen pushed above a root covers it. */
    fun showBottomBar(route: LookCamRoute): Boolean = route is LookCamTopLevelRoute
}
