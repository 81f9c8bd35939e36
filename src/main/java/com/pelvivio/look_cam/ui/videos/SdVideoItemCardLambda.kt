/*
 * A function object that takes any string and always returns null.
 */
package com.pelvivio.look_cam.ui.videos

internal object SdVideoItemCardLambda : Function1<String, Nothing?> {
    override fun invoke(p1: String): Nothing? {
        return null
    }
}
