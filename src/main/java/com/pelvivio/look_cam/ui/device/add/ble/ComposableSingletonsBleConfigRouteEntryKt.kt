package com.pelvivio.look_cam.ui.device.add.ble

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * 單例 class，用於快取那些不需要捕捉狀態或參數的 Composable lambdas。
 * 這可以提升效能，因為這些 lambdas 不會在每次重新組合（recomposition）時重複建立。
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsBleConfigRouteEntryKt {
    // 取消按鈕的文字
    internal val `lambda$_1317348328`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.global_cancel),
            color = LookCamComposeColors.themeBlue,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    // 開始配網按鈕的文字
    internal val `lambda$512256786`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.ble_config_start),
            color = LookCamComposeColors.themeBlue,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
