package com.pelvivio.look_cam

import com.pelvivio.look_cam.ui.compose.interop.SystemBarProfile

/** Media previews and players: white bar icons over their black background. */
val darkPreviewSystemBarProfile = SystemBarProfile(
    lightStatusBarIcons = false,
    lightNavigationBarIcons = false,
    hideSystemBars = false,
)

/** A player in fullscreen with its controls hidden: no system bars until swiped in. */
val darkPreviewFullscreenSystemBarProfile = darkPreviewSystemBarProfile.copy(hideSystemBars = true)
