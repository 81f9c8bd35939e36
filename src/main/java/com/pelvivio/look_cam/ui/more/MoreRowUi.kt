package com.pelvivio.look_cam.ui.more

import androidx.annotation.DrawableRes
import com.pelvivio.look_cam.common.ui.UiText

/** One row of a More group: a label, its icon, optional trailing text and its actions. */
data class MoreRowUi(
    val label: UiText,
    @DrawableRes val iconRes: Int,
    val trailingText: String? = null,
    val onClick: () -> Unit,
    val onLongClick: (() -> Unit)? = null,
)
