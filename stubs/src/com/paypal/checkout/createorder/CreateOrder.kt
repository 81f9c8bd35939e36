/* Stand-in for the PayPal Checkout SDK's order creation types (com.paypal.checkout.createorder). */
package com.paypal.checkout.createorder

import com.paypal.checkout.order.OrderRequest

enum class CurrencyCode { USD, CNY }

enum class UserAction { PAY_NOW, CONTINUE }

enum class OrderIntent { CAPTURE, AUTHORIZE }

fun interface CreateOrder {
    fun create(createOrderActions: CreateOrderActions)
}

fun interface CreateOrderActions {
    fun create(order: OrderRequest)
}
