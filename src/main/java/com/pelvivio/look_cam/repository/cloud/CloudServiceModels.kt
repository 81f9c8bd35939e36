package com.pelvivio.look_cam.repository.cloud

/**
 * A device's standing with the cloud: whether the camera uploads recordings and which storage
 * region the server holds for it.
 */
data class CloudDeviceInfo(
    val deviceId: String,
    val cloudUploadEnabled: Boolean,
    val obsRegionKey: String
)

/**
 * The device's cloud plan. serviceIsTimeout is the server's plan state: 0 no plan bought yet,
 * 1 in service, 2 in service and close to its end, 3 ended. endTime is "yyyy-MM-dd HH:mm:ss" and
 * blank without a plan; recordType 1 is all-day recording, 2 alarm recording.
 */
data class CloudIndexInfo(
    val serviceIsTimeout: Int,
    val endTime: String,
    val serviceName: String = "",
    val recordType: Int = 0,
    val saveDay: Int = 0
)

/**
 * The plans on sale for one price type. options are recording plans; messageOptions the alarm
 * picture push service, bought once and never expiring.
 */
data class CloudServicePriceList(
    val options: List<CloudServiceOption>,
    val messageOptions: List<CloudMessageOption> = emptyList()
)

/**
 * One recording plan: recordType 1 all-day, 2 alarm; saveDay the days recordings are kept;
 * endTime the date the plan would run to if bought now.
 */
data class CloudServiceOption(
    val serviceId: String,
    val recordType: Int,
    val saveDay: Int,
    val monthCount: Int,
    val price: String,
    val endTime: String
)

/** The alarm picture push service; isOpenMessage is true once the device has it. */
data class CloudMessageOption(
    val serviceId: String,
    val price: String,
    val isOpenMessage: Boolean
)

/** The pay channels; value is how the server names each. */
enum class CloudPayType(val value: Int) {
    AliPay(1),
    Weixin(2),
    PayPal(3),
    Apple(4)
}

/**
 * A new order: AliPay orders carry the signed order string, WeChat Pay orders the request
 * parameters, PayPal orders only their id.
 */
data class CloudOrderCreated(
    val orderId: String,
    val aliPaySignPayStr: String = "",
    val weChatPayRequest: CloudWeChatPayRequest? = null
)

/** The parameters of a WeChat Pay request, as the server signed them. */
data class CloudWeChatPayRequest(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String
)

data class CloudOrderStatus(
    val orderId: String,
    val isPaid: Boolean
)

/** One order in the device's service history; times are "yyyy-MM-dd HH:mm:ss". */
data class CloudServiceOrder(
    val orderId: String,
    val serviceName: String,
    val price: String,
    val payType: Int,
    val isPaid: Boolean,
    val createTime: String,
    val beginTime: String,
    val endTime: String
)
