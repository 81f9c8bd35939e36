/*
 * Holds fixed composable lambdas as properties of one object, so each is built once and the same
 * instance is passed to every caller instead of a new lambda on each recomposition. They cover the
 * empty and loading views, a check-order label, an empty box body and a screen preview filled with
 * sample data.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R

/**
 * Each lambda is a val rather than a function, so its identity stays stable and Compose can skip
 * recomposing the slots that receive it.
 */
@Suppress("ktlint", "detekt", "ViewModelForwarding", "ViewModelInjection")
internal object ComposableSingletonsCloudBuyScreenKt {

    /**
     * Takes no parameters and composes only CloudBuyEmpty, so it fits any plain content slot.
     */
    val lambda_1348734741: @Composable () -> Unit = @Composable {
        CloudBuyEmpty()
    }

    /**
     * The RowScope receiver lets it fill a Row-based slot such as a button body. The text comes
     * from a string resource, so it follows the device locale, and 14.sp scales with the user's
     * font size setting.
     */
    val lambda_1856351685: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = androidx.compose.ui.res.stringResource(R.string.cloud_buy_check_order),
            fontSize = 14.sp,
        )
    }

    /**
     * Composes nothing, so the box it fills gets no children.
     */
    val lambda_1202454365: @Composable BoxScope.() -> Unit = @Composable {
    }

    // Preview of the buy screen with sample data and no-op callbacks
    val lambda_259994281: @Composable () -> Unit = @Composable {
        // The sample selection fields agree with each other. Plan "1" is the only one marked
        // isSelected, it matches selectedServiceId, and its price 6.99 is what confirmText shows.
        // The 7-day cycle is likewise the only selected entry in cycleOptions. Changing one of
        // these alone previews a state that contradicts itself.
        com.pelvivio.look_cam.ui.cloud.buy.CloudBuyScreen(
            state = com.pelvivio.look_cam.ui.cloud.buy.CloudBuyUiState(
                deviceId = "CAM-001",
                isLoading = false,
                recordMode = com.pelvivio.look_cam.ui.cloud.buy.CloudBuyRecordMode.Alarm,
                showAlarmModeSection = true,
                showCycleSection = true,
                showServiceSection = true,
                createButtonEnabled = true,
                cycleOptions = listOf(
                    com.pelvivio.look_cam.ui.cloud.buy.CloudBuyCycleUi(
                        days = 7,
                        isSelected = true
                    ),
                    com.pelvivio.look_cam.ui.cloud.buy.CloudBuyCycleUi(
                        days = 15,
                        isSelected = false
                    ),
                    com.pelvivio.look_cam.ui.cloud.buy.CloudBuyCycleUi(
                        days = 30,
                        isSelected = false
                    )
                ),
                serviceOptions = listOf(
                    com.pelvivio.look_cam.ui.cloud.buy.CloudBuyServiceUi(
                        id = "1",
                        months = 1,
                        price = "6.99",
                        expireText = "2026-06-08",
                        isSelected = true
                    ),
                    com.pelvivio.look_cam.ui.cloud.buy.CloudBuyServiceUi(
                        id = "2",
                        months = 6,
                        price = "29.99",
                        expireText = "2026-11-08",
                        isSelected = false
                    ),
                    com.pelvivio.look_cam.ui.cloud.buy.CloudBuyServiceUi(
                        id = "3",
                        months = 12,
                        price = "49.99",
                        expireText = "2027-05-08",
                        isSelected = false
                    )
                ),
                selectedServiceId = "1",
                expireDateText = com.pelvivio.look_cam.common.ui.UiText.Dynamic("2026-05-08"),
                confirmText = com.pelvivio.look_cam.common.ui.UiText.Dynamic("$6.99"),
                payType = com.pelvivio.look_cam.repository.cloud.CloudPayType.PayPal,
                showRecordModeSection = true,
                showAlarmPicturePushOption = true,
                showPayPal = true
            ),
            onBackClick = {},
            onCheckOrderClick = {},
            onRecordModeSelected = {},
            onAlarmModeSelected = {},
            onCycleSelected = {},
            onServiceSelected = {},
            onPayTypeClick = {},
            onPayClick = {}
        )
    }

    /**
     * Takes no state and composes only CloudBuyLoading.
     */
    val lambda_289800045: @Composable () -> Unit = @Composable {
        com.pelvivio.look_cam.ui.cloud.buy.CloudBuyLoading()
    }
}
