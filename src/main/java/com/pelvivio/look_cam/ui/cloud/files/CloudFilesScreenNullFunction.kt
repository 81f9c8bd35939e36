/*
 * Callable object that returns null for any string, never reading its argument.
 */
package com.pelvivio.look_cam.ui.cloud.files

internal object CloudFilesScreenNullFunction : (String) -> Nothing? {
    public override fun invoke(it: String): Nothing? = null
}
