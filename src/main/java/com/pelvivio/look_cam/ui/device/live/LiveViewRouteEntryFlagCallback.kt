/*
 * Adapts a one-argument Boolean callback onto onLiveViewRouteEntryFlagChanged. The activity, view
 * model, coroutine scope, lifecycle owner, route, shared reference and every piece of screen state
 * are captured once at construction. Each call then hands all of them on, together with the
 * incoming flag. Nothing is copied or changed here, so the handler reads and writes the same state
 * holders that the screen owns.
 */
package com.pelvivio.look_cam.ui.device.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.navigation.LiveViewRoute
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

/**
 * 将捕获的预览状态连同布尔参数一并转发给 LiveViewRouteEntry 的回调处理。
 */
class LiveViewRouteEntryFlagCallback(
    private val state0: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val activity: MainActivity,
    private val viewModel: LiveViewViewModel,
    private val atomicLong: AtomicLong,
    private val state9: MutableState<*>,
    private val state10: MutableState<*>,
    private val intState: MutableIntState,
    private val state12: MutableState<*>,
    private val state13: MutableState<*>,
    private val state14: MutableState<*>,
    private val scope: CoroutineScope,
    private val state16: MutableState<*>,
    private val lifecycleOwner: LifecycleOwner,
    private val state18: MutableState<*>,
    private val state19: MutableState<*>,
    private val state20: MutableState<*>,
    private val state21: MutableState<*>,
    private val state22: MutableState<*>,
    private val state23: MutableState<*>,
    private val route: LiveViewRoute,
    private val ref: Ref.ObjectRef<*>
) : Function1<Boolean, kotlin.Unit> {
    /**
     * Arguments go out in exactly the constructor order, with the flag last. Most of them share
     * the type MutableState<*>, so swapping two would still compile, and any reordering must be
     * matched on both sides.
     */
    override fun invoke(flag: Boolean): kotlin.Unit = onLiveViewRouteEntryFlagChanged(
        state0,
        state1,
        state2,
        state3,
        state4,
        state5,
        activity,
        viewModel,
        atomicLong,
        state9,
        state10,
        intState,
        state12,
        state13,
        state14,
        scope,
        state16,
        lifecycleOwner,
        state18,
        state19,
        state20,
        state21,
        state22,
        state23,
        route,
        ref,
        flag
    )
}
