/*
 * Suspend predicate that returns the inverse of the paused flag.
 */
package com.pelvivio.look_cam.repository.device

internal class AwaitUnpausedInverter : suspend (Boolean) -> Boolean {
    override suspend fun invoke(paused: Boolean): Boolean = !paused
}
