/*
 * Stand-in for the PayPal Checkout SDK's configuration, order and callback types
 * (com.paypal.checkout.*): plain holders with the members the project names.
 */
package com.paypal.checkout.config

import android.app.Application
import com.paypal.checkout.createorder.CurrencyCode
import com.paypal.checkout.createorder.UserAction

enum class Environment { LIVE, SANDBOX }

enum class PaymentButtonIntent { CAPTURE, AUTHORIZE }

class SettingsConfig(val loggingEnabled: Boolean, val showWebCheckout: Boolean)

class UIConfig(val showExitSurveyDialog: Boolean)

class CheckoutConfig(
    val application: Application,
    val clientId: String,
    val environment: Environment,
    val currencyCode: CurrencyCode,
    val userAction: UserAction,
    val paymentButtonIntent: PaymentButtonIntent,
    val settingsConfig: SettingsConfig,
    val uiConfig: UIConfig,
    val returnUrl: String
)
