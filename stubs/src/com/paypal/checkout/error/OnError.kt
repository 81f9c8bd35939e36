/* Stand-in for the PayPal Checkout SDK's error callback types (com.paypal.checkout.error). */
package com.paypal.checkout.error

class ErrorInfo(val reason: String)

fun interface OnError {
    fun onError(errorInfo: ErrorInfo)
}
