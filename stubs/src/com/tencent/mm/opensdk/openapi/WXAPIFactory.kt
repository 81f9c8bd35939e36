/*
 * Stand-in for the WeChat Open SDK's API (com.tencent.mm.opensdk.openapi), a billing service that
 * cannot be had here. Only the members the project calls. The stand-in WeChat app takes every pay
 * request and the buyer cancels it: errCode -2 goes back, on the main thread, to the handler the
 * app last gave handleIntent, so no order is ever paid through it.
 */
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp

interface IWXAPIEventHandler {
    fun onReq(req: BaseReq)

    fun onResp(resp: BaseResp)
}

interface IWXAPI {
    fun registerApp(appId: String): Boolean

    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler): Boolean

    fun sendReq(req: BaseReq): Boolean
}

object WXAPIFactory {
    fun createWXAPI(context: Context, appId: String?): IWXAPI = StandInWxApi

    private object StandInWxApi : IWXAPI {
        private const val ERR_USER_CANCEL = -2

        @Volatile
        private var handler: IWXAPIEventHandler? = null

        override fun registerApp(appId: String): Boolean = appId.isNotBlank()

        override fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler): Boolean {
            this.handler = handler
            return false
        }

        override fun sendReq(req: BaseReq): Boolean {
            if (req !is PayReq || req.prepayId.isNullOrBlank()) return false
            Handler(Looper.getMainLooper()).post {
                handler?.onResp(PayResp().apply { errCode = ERR_USER_CANCEL })
            }
            return true
        }
    }
}
