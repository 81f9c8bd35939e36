/* Stand-in for the PayPal Checkout SDK's approval callback types (com.paypal.checkout.approve). */
package com.paypal.checkout.approve

class ApprovalData(val orderId: String?, val payerId: String?)

class Approval(val data: ApprovalData)

fun interface OnApprove {
    fun onApprove(approval: Approval)
}
