package com.pelvivio.look_cam.ui.cloud.buy

import com.pelvivio.look_cam.common.ui.UiText

/**
 * 渲染上云选型页 UI 所需的状态
 */
internal data class RenderSelection(
    val showAlarmModeSection: Boolean,
    val showRecordModeSection: Boolean = true,
    val showAllDayRecordOption: Boolean,
    val showAlarmPicturePushOption: Boolean,
    val showCycleSection: Boolean,
    val showServiceSection: Boolean,
    val showPictureServiceSection: Boolean,
    val cycleOptions: List<CloudBuyCycleUi>,
    val serviceOptions: List<CloudBuyServiceUi>,
    val pictureOption: CloudBuyPictureUi?,
    val selectedServiceId: String?,
    val expireDateText: UiText,
    val confirmText: UiText,
    val shouldShowRenewConfirm: Boolean,
    val renewConfirmMessage: UiText
)
