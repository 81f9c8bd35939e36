package com.pelvivio.look_cam.ui.device.add.ble

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ble.BleDiscoveredDevice
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

// 用於快取其他不需要捕捉 state 的 composables，例如 preview
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsBleConfigScreenKt {
    // Preview：帶一個範例裝置的藍牙配網畫面
    internal val `lambda$1961509566`: @Composable () -> Unit = {
        BleConfigScreen(
            BleConfigUiState(
                devices =
                    listOf(
                        BleDiscoveredDevice(
                            "A4:C1:38:00:11:22",
                            "AltoBeam",
                            -48,
                            "atbm6162",
                        ),
                    ),
            ),
            {},
            {},
            {},
        )
    }

    // 標題文字
    internal val `lambda$_995260191`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.ble_config_title),
            color = LookCamComposeColors.themeBlue,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    // 重新掃描圖示
    internal val `lambda$_1924511656`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.refresh_icon),
            contentDescription = stringResource(id = R.string.ble_config_rescan),
            modifier = Modifier.size(24.dp),
            tint = LookCamComposeColors.themeBlue,
        )
    }

    // 重新掃描按鈕的文字
    internal val `lambda$1452152927`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.ble_config_rescan),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
