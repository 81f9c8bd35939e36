package com.pelvivio.look_cam.ui.cloud.buy

import android.app.Activity
import android.content.Context
import com.alipay.sdk.app.PayTask
import com.paypal.checkout.PayPalCheckout
import com.paypal.checkout.approve.OnApprove
import com.paypal.checkout.cancel.OnCancel
import com.paypal.checkout.createorder.CreateOrder
import com.paypal.checkout.createorder.CurrencyCode
import com.paypal.checkout.createorder.OrderIntent
import com.paypal.checkout.createorder.UserAction
import com.paypal.checkout.error.OnError
import com.paypal.checkout.order.Amount
import com.paypal.checkout.order.AppContext
import com.paypal.checkout.order.OrderRequest
import com.paypal.checkout.order.PurchaseUnit
import com.pelvivio.look_cam.payment.CloudPaymentConfig
import com.pelvivio.look_cam.repository.cloud.CloudWeChatPayRequest
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * The screen's side of paying: each pay SDK is started for the order the view model created, and
 * its answer is handed back to the view model, which asks the server whether the order is paid.
 */

/** PayTask blocks until the AliPay sheet closes, so it runs off the main thread. */
internal suspend fun payWithAliPay(activity: Activity, signStr: String, viewModel: CloudBuyViewModel) {
    val result = withContext(Dispatchers.IO) { PayTask(activity).payV2(signStr, true) }
    viewModel.onAliPayResult(result["resultStatus"]?.toIntOrNull() ?: -1)
}

internal fun payWithWeChat(activity: Activity, request: CloudWeChatPayRequest, viewModel: CloudBuyViewModel) {
    val appId = CloudPaymentConfig.weChatAppId()
    val api = WXAPIFactory.createWXAPI(activity, appId)
    api.registerApp(appId)
    // The pay result comes back through the handler; errCode 0 is paid, -2 cancelled.
    api.handleIntent(activity.intent, object : IWXAPIEventHandler {
        override fun onReq(req: BaseReq) = Unit

        override fun onResp(resp: BaseResp) {
            viewModel.onWeChatPayResult(resp.errCode)
        }
    })
    val sent = api.sendReq(
        PayReq().apply {
            this.appId = request.appId
            partnerId = request.partnerId
            prepayId = request.prepayId
            packageValue = request.packageValue
            nonceStr = request.nonceStr
            timeStamp = request.timeStamp
            sign = request.sign
        }
    )
    viewModel.onWeChatPayRequestDispatched(sent)
}

/**
 * The PayPal order carries the amount and, as its custom id, our order id, so the server can
 * match the approved PayPal payment to the order when the view model asks it to confirm.
 */
internal fun payWithPayPal(context: Context, orderId: String, amount: String, viewModel: CloudBuyViewModel) {
    CloudPaymentConfig.ensurePayPalConfigured(context)
    PayPalCheckout.registerCallbacks(
        onApprove = OnApprove { approval -> viewModel.confirmPayPalOrder(approval.data.orderId.orEmpty()) },
        onCancel = OnCancel { viewModel.onPayPalCancelled() },
        onError = OnError { errorInfo -> viewModel.onPayPalError(errorInfo.reason) }
    )
    PayPalCheckout.startCheckout(
        CreateOrder { actions ->
            actions.create(
                OrderRequest(
                    intent = OrderIntent.CAPTURE,
                    appContext = AppContext(userAction = UserAction.PAY_NOW),
                    purchaseUnitList = listOf(
                        PurchaseUnit(amount = Amount(currencyCode = CurrencyCode.USD, value = amount), customId = orderId)
                    )
                )
            )
        }
    )
}
