/*
 * Holds the cloud-storage purchase screen as one immutable value: first-load, error and
 * background-refresh flags, which record, alarm, cycle, service and picture sections show, the
 * option lists and selected package, expiry and confirm texts, the renew prompt, the chosen
 * payment channel, and order-creation and order-check progress.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.payment.CloudPaymentConfig
import com.pelvivio.look_cam.repository.cloud.CloudPayType

/**
 * A fresh instance starts loading, with the create button disabled and the cycle, service and
 * picture sections hidden. The priceUnit and payType defaults are computed when an instance is
 * built. copy() passes every field, so updates keep the current values instead of recomputing
 * them.
 */
data class CloudBuyUiState(
    val title: UiText = UiText.Resource(R.string.cloud_buy_title),

    val deviceId: String = "",

    /** 首次进入页面的加载状态 */
    val isLoading: Boolean = true,
    /** 初始化/刷新错误状态 */
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    /** 后台刷新状态 */
    val isRefreshing: Boolean = false,

    val priceUnit: String = priceUnit(),

    val recordMode: CloudBuyRecordMode = CloudBuyRecordMode.AllDay,
    val alarmMode: CloudBuyAlarmMode = CloudBuyAlarmMode.AlarmRecord,

    /** 全天录像类型区域。 */
    val showRecordModeSection: Boolean = true,
    val showAllDayRecordOption: Boolean = true,

    /** 报警录像类型区域。 */
    val showAlarmModeSection: Boolean = false,
    /** 报警录像推送图片选项。 */
    val showAlarmPicturePushOption: Boolean = true,

    /** 购买周期/续费周期区域。 */
    val showCycleSection: Boolean = false,
    /** 云录像服务区域。 */
    val showServiceSection: Boolean = false,
    /** 报警图片服务区域。 */
    val showPictureServiceSection: Boolean = false,

    val cycleOptions: List<CloudBuyCycleUi> = emptyList(),
    val serviceOptions: List<CloudBuyServiceUi> = emptyList(),
    val pictureOption: CloudBuyPictureUi? = null,

    /** 当前选中的服务套餐。 */
    val selectedServiceId: String? = null,

    val expireDateText: UiText = UiText.Dynamic(""),
    val confirmText: UiText = UiText.Resource(R.string.cloud_buy_confirm),

    val shouldShowRenewConfirm: Boolean = false,
    val renewConfirmMessage: UiText = UiText.Dynamic(""),

    val payType: CloudPayType = CloudPaymentConfig.defaultPayType(),
    val showAliPay: Boolean = true,
    val showWeixin: Boolean = true,
    val showPayPal: Boolean = false,

    val isCreatingOrder: Boolean = false,
    val isExternalPaying: Boolean = false,
    val orderId: String = "",
    val isCheckingOrder: Boolean = false,

    val createButtonEnabled: Boolean = false
)
