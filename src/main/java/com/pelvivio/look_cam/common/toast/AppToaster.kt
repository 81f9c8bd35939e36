package com.pelvivio.look_cam.common.toast

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Shows short messages from any screen or thread. */
interface AppToaster {
    fun show(message: String)
}

object AppToasterFactory {
    @Volatile
    private var appContext: Context? = null

    /** Called once from ServiceLocator.init with the Application. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun create(): AppToaster = AndroidToaster(checkNotNull(appContext) { "AppToasterFactory.init first" })
}

private class AndroidToaster(private val context: Context) : AppToaster {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun show(message: String) {
        // Toasts must be shown from the main thread; other callers are posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } else {
            mainHandler.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }
    }
}
