/* Stand-in for the PayPal Checkout SDK's order types (com.paypal.checkout.order). */
package com.paypal.checkout.order

import com.paypal.checkout.createorder.CurrencyCode
import com.paypal.checkout.createorder.OrderIntent
import com.paypal.checkout.createorder.UserAction

class Amount(val currencyCode: CurrencyCode, val value: String)

class PurchaseUnit(val amount: Amount, val customId: String? = null)

class AppContext(val userAction: UserAction)

class OrderRequest(
    val intent: OrderIntent,
    val appContext: AppContext,
    val purchaseUnitList: List<PurchaseUnit>
)
