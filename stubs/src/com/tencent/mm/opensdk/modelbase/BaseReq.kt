/* Stand-in for the WeChat Open SDK's request and response bases (com.tencent.mm.opensdk.modelbase). */
package com.tencent.mm.opensdk.modelbase

abstract class BaseReq

abstract class BaseResp {
    @JvmField
    var errCode: Int = 0

    @JvmField
    var errStr: String? = null
}
