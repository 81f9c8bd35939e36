/*
 * Centralises locale-driven payment choices and a one-time PayPal checkout setup. The locale
 * helpers treat only language zh with country CN as China, where they pick AliPay, price type 1
 * and the ¥ sign; every other locale gets PayPal, price type 3 and $. ensurePayPalConfigured
 * guards setup with an AtomicBoolean, so repeated or concurrent calls configure the SDK at most
 * once unless an early exit resets the flag.
 */
package com.pelvivio.look_cam.payment

import android.app.Application
import android.content.Context
import com.paypal.checkout.PayPalCheckout
import com.paypal.checkout.config.CheckoutConfig
import com.paypal.checkout.config.Environment
import com.paypal.checkout.config.PaymentButtonIntent
import com.paypal.checkout.config.SettingsConfig
import com.paypal.checkout.config.UIConfig
import com.paypal.checkout.createorder.CurrencyCode
import com.paypal.checkout.createorder.UserAction
import com.pelvivio.look_cam.repository.cloud.CloudPayType
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object CloudPaymentConfig {
    private const val LOOKCAM_PAYPAL_LIVE = "YOUR_PAYPAL_LIVE_CLIENT_ID"
    private const val LOOKCAM_PAYPAL_SANDBOX = "YOUR_PAYPAL_SANDBOX_CLIENT_ID"
    private const val LOOKCAM_WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    private const val PAYPAL_SANDBOX = false

    private val didInitPayPal = AtomicBoolean(false)

    /**
     * Both fields must match: zh_TW and en_CN both return false, so they fall into the non-China
     * branch of every helper below.
     */
    fun isChinaLocale(locale: Locale = Locale.getDefault()): Boolean {
        return locale.language == "zh" && locale.country == "CN"
    }

    fun defaultPayType(locale: Locale = Locale.getDefault()): CloudPayType {
        return if (isChinaLocale(locale)) CloudPayType.AliPay else CloudPayType.PayPal
    }

    fun cloudPriceType(locale: Locale = Locale.getDefault()): Int {
        return if (isChinaLocale(locale)) 1 else 3
    }

    fun priceUnit(locale: Locale = Locale.getDefault()): String {
        return if (isChinaLocale(locale)) "\u00a5" else "$"
    }

    fun weChatAppId(): String = LOOKCAM_WECHAT_APP_ID

    fun isPayPalSandboxEnvironment(): Boolean = PAYPAL_SANDBOX

    fun paypalClientId(isSandbox: Boolean = false): String {
        return if (isSandbox) {
            LOOKCAM_PAYPAL_SANDBOX
        } else {
            LOOKCAM_PAYPAL_LIVE
        }
    }

    fun ensurePayPalConfigured(context: Context) {
        // compareAndSet lets only the first caller through; later calls return at once, even while
        // that first call is still running.
        if (!didInitPayPal.compareAndSet(false, true)) return
        // Reset the flag on early exits so a later call can retry
        val clientId = paypalClientId().takeIf { it.isNotBlank() }
            ?: run {
                didInitPayPal.set(false)
                return
            }
        // If applicationContext is not an Application, the safe cast yields null and setup stops.
        val application = context.applicationContext as? Application
            ?: run {
                didInitPayPal.set(false)
                return
            }

        PayPalCheckout.setConfig(
            CheckoutConfig(
                application,
                clientId,
                Environment.LIVE,
                CurrencyCode.USD,
                UserAction.PAY_NOW,
                PaymentButtonIntent.CAPTURE,
                SettingsConfig(true, false),
                UIConfig(true),
                "com.view.ppcs://$PAYPAL_RETURN_HOST"
            )
        )
    }

    /**
     * Declaring this after its use works because const val is resolved at compile time.
     */
    private const val PAYPAL_RETURN_HOST = "paypalpay"
}
