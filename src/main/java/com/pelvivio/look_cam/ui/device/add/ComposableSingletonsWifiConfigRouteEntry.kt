/*
 * Defines a single shared cancel label in the theme blue colour, usable in any slot that provides
 * RowScope.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

object ComposableSingletonsWifiConfigRouteEntry {
    /**
     * SemiBold at 16sp, created once and reused on every access.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.global_cancel),
            color = LookCamComposeColors.themeBlue,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
