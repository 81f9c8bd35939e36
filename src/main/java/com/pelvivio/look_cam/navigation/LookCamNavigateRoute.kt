/*
 * Adapts a LookCamNavigator receiver into a route-taking Function1, so its navigate call can be
 * passed around as a value.
 */
package com.pelvivio.look_cam.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to LookCamNavigator.navigate on the given receiver.
internal class LookCamNavigateRoute(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    LookCamNavigator::class.java,
    "navigate",
    "navigate(Lcom/pelvivio/look_cam/navigation/LookCamRoute;)V",
    0
), Function1<LookCamRoute, Unit> {
    /**
     * The receiver is cast on every call, so a receiver that is not a LookCamNavigator fails here
     * with ClassCastException.
     */
    override fun invoke(route: LookCamRoute) {
        (receiver as LookCamNavigator).navigate(route)
    }
}
