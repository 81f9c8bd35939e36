/*
 * Copies a network snapshot into shared Compose state, but only while the lifecycle owner is far
 * enough along.
 */
package com.pelvivio.look_cam.ui.device

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.pelvivio.look_cam.base.network.NetworkSnapshot

internal fun applyNetworkSnapshotWhenStarted(
    lifecycleOwner: LifecycleOwner,
    snapshot: NetworkSnapshot,
    lastNetworkSnapshotState: MutableState<NetworkSnapshot?>
) {
    // Below STARTED (CREATED or earlier) the snapshot is dropped and the state keeps its previous
    // value.
    if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
    lastNetworkSnapshotState.value = snapshot
}
