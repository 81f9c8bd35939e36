/* Stand-in for the PayPal Checkout SDK's cancel callback (com.paypal.checkout.cancel). */
package com.paypal.checkout.cancel

fun interface OnCancel {
    fun onCancel()
}
