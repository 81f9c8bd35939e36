package com.pelvivio.look_cam.ui.more

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * 「更多」页展示状态。
 */
data class MoreUiState(
    val title: UiText = UiText.Resource(R.string.tabbar_more),
    val appVersion: String = "V1.3.9(2026101202)",
    val showPromoAd: Boolean = false,
    val showCloudFallback: Boolean = true,
    val cloudTargetDeviceId: String? = null,
    val cloudTargetLabel: UiText = UiText.Resource(R.string.about_cloud_promo_no_device),
    val cloudPromoSummary: UiText = UiText.Resource(R.string.more_cloud_promo_no_device),
    val isLookCamVariant: Boolean = false,
    val showAbout: Boolean = true,
    val showAboutDivider: Boolean = true,
    val showTutorial: Boolean = false,
    val showFaq: Boolean = false,
    val showPrivacy: Boolean = false,
    val showReview: Boolean = false,
    val showFeedback: Boolean = false,
    val showAppLogs: Boolean = false,
    val showPushDiagnostics: Boolean = false,
)
