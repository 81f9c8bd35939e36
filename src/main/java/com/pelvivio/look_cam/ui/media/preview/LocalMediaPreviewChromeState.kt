package com.pelvivio.look_cam.ui.media.preview

/** The preview's top bar for the page shown: its title, "n/m" subtitle and what may be done to it. */
data class LocalMediaPreviewChromeState(
    val titleText: String,
    val subtitleText: String?,
    val canShareCurrent: Boolean,
    val canSaveCurrent: Boolean,
    val canDeleteCurrent: Boolean,
    val canOpenCurrentInBrowser: Boolean,
    val moreActionsEnabled: Boolean,
)
