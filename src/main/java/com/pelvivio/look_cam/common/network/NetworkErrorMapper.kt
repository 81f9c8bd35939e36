package com.pelvivio.look_cam.common.network

import com.pelvivio.look_cam.base.R as BaseR
import com.pelvivio.look_cam.common.R
import com.pelvivio.look_cam.common.ui.UiText
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Maps a failure to the text the user sees. I/O failures get the common network messages; any
 * other failure keeps its own message, or the generic load failure when it has none.
 */
object NetworkErrorMapper {

    fun messageFor(throwable: Throwable): UiText {
        val resId = when (throwable) {
            is UnknownHostException -> R.string.common_error_host_unreachable
            is NoRouteToHostException -> R.string.common_error_host_unreachable
            is ConnectException -> R.string.common_error_connect_failed
            is SocketTimeoutException -> R.string.common_error_request_timeout
            is SSLException -> R.string.common_error_secure_connection_failed
            is IOException -> R.string.common_error_network
            else -> null
        }
        if (resId != null) return UiText.Resource(resId)
        val message = throwable.message?.takeIf { it.isNotBlank() }
            ?: return UiText.Resource(BaseR.string.base_error_load_failed)
        return UiText.Dynamic(message)
    }
}
