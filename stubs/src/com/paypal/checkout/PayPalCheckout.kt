/*
 * Stand-in for the PayPal Checkout SDK (com.paypal.checkout), a billing service that cannot be had
 * here. Only the members the project calls. The buyer is asked nobody: checkout answers with
 * `buyerOutcome`, which ships as "the buyer cancels", so no order is ever paid. Approved checkouts
 * are kept in a ledger that the stand-in vendor server reads when the app asks it to confirm a
 * PayPal payment.
 */
package com.paypal.checkout

import android.os.Handler
import android.os.Looper
import com.paypal.checkout.approve.Approval
import com.paypal.checkout.approve.ApprovalData
import com.paypal.checkout.approve.OnApprove
import com.paypal.checkout.cancel.OnCancel
import com.paypal.checkout.config.CheckoutConfig
import com.paypal.checkout.createorder.CreateOrder
import com.paypal.checkout.createorder.CreateOrderActions
import com.paypal.checkout.error.ErrorInfo
import com.paypal.checkout.error.OnError
import com.paypal.checkout.order.OrderRequest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object PayPalCheckout {
    /** What the buyer does with a checkout. */
    enum class BuyerOutcome { Cancel, Approve }

    /** Decides each checkout; ships answering Cancel. */
    @Volatile
    var buyerOutcome: (OrderRequest) -> BuyerOutcome = { BuyerOutcome.Cancel }

    /** Approved PayPal order id to the order it paid for. */
    private val approvedOrders = ConcurrentHashMap<String, OrderRequest>()

    @Volatile
    private var config: CheckoutConfig? = null
    private var onApprove: OnApprove? = null
    private var onCancel: OnCancel? = null
    private var onError: OnError? = null

    fun setConfig(checkoutConfig: CheckoutConfig) {
        config = checkoutConfig
    }

    fun registerCallbacks(
        onApprove: OnApprove?,
        onCancel: OnCancel?,
        onError: OnError?
    ) {
        this.onApprove = onApprove
        this.onCancel = onCancel
        this.onError = onError
    }

    /** Runs the checkout and answers on the main thread, as the real sheet does when it closes. */
    fun startCheckout(createOrder: CreateOrder) {
        val main = Handler(Looper.getMainLooper())
        if (config == null) {
            main.post { onError?.onError(ErrorInfo("PayPal is not configured")) }
            return
        }
        createOrder.create(CreateOrderActions { order ->
            main.post {
                when (buyerOutcome(order)) {
                    BuyerOutcome.Cancel -> onCancel?.onCancel()
                    BuyerOutcome.Approve -> {
                        val payPalOrderId = "PP-" + UUID.randomUUID().toString().uppercase()
                        approvedOrders[payPalOrderId] = order
                        onApprove?.onApprove(Approval(ApprovalData(orderId = payPalOrderId, payerId = "STANDIN-PAYER")))
                    }
                }
            }
        })
    }

    /** The order an approved checkout paid for, or null: what PayPal tells a merchant's server. */
    fun approvedOrder(payPalOrderId: String): OrderRequest? = approvedOrders[payPalOrderId]
}
