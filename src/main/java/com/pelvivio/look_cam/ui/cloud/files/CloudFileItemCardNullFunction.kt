/*
 * Callable object that ignores its string argument and always returns null.
 */
package com.pelvivio.look_cam.ui.cloud.files

internal object CloudFileItemCardNullFunction : (String) -> Nothing? {
    public override fun invoke(it: String): Nothing? = null
}
