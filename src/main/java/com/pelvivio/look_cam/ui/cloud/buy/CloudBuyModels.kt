package com.pelvivio.look_cam.ui.cloud.buy

import com.pelvivio.look_cam.payment.CloudPaymentConfig
import com.pelvivio.look_cam.repository.cloud.CloudWeChatPayRequest

/** Recording kind of the plan being chosen. */
enum class CloudBuyRecordMode {
    AllDay,
    Alarm
}

/** Under alarm recording: a recording plan, or the alarm picture push service. */
enum class CloudBuyAlarmMode {
    AlarmRecord,
    PicturePush
}

/** One storage cycle (days recordings are kept) on offer. */
data class CloudBuyCycleUi(
    val days: Int,
    val isSelected: Boolean
)

/** One plan of the chosen cycle; expireText is the end date the plan would run to. */
data class CloudBuyServiceUi(
    val id: String,
    val months: Int,
    val price: String,
    val expireText: String,
    val isSelected: Boolean
)

/** The alarm picture push service; purchased once the device has it. */
data class CloudBuyPictureUi(
    val serviceId: String,
    val price: String,
    val purchased: Boolean
)

/** One-shot requests from the view model that only the screen can carry out. */
sealed interface CloudBuyAction {
    data class StartAliPay(val orderId: String, val signStr: String) : CloudBuyAction

    data class StartWeChatPay(val orderId: String, val payRequest: CloudWeChatPayRequest) : CloudBuyAction

    data class StartPayPal(val orderId: String, val amount: String) : CloudBuyAction

    data class PurchaseSucceeded(val deviceId: String) : CloudBuyAction
}

/** The currency sign for the phone's locale. */
internal fun priceUnit(): String = CloudPaymentConfig.priceUnit()

/** The date part of a server time ("2026-06-08 12:00:00" gives "2026-06-08"). */
internal fun shortDate(value: String): String = value.trim().substringBefore(' ')
