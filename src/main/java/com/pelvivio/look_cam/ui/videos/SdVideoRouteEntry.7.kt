package com.pelvivio.look_cam.ui.videos

import android.content.res.Resources
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Applies the shared device selection to [model]. When the effective device changes (or [forceApply] is set) and
 * the list is not busy, the device access is validated first, unless [nextDeviceAccess] is already known. A stale
 * validation (see [selectionValidationId]) is dropped. Any resolved selection is written back to
 * [sharedDeviceSelectionStore]. Returns true when the selected device is usable for the list.
 */
private suspend fun syncSharedSelection(
    model: SdVideoViewModel,
    validateDeviceAccess: suspend (String?) -> com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    sharedSelection: SharedDeviceSelection,
    forceApply: Boolean = false,
    finishRefresh: Boolean = false,
    nextDeviceAccess: DeviceFilterAccessValidation? = null,
    selectionValidationId: Long? = null,
): Boolean {
    val resolution = model.resolveSharedSelection(sharedSelection)
    val state = model.uiState.value
    val sameDevice = state.selectedDeviceId == resolution.effectiveDeviceId
    val shouldApply = !sameDevice || forceApply
    val shouldValidate = !resolution.effectiveDeviceId.isNullOrBlank() &&
        shouldApply &&
        !state.isDownloading &&
        !state.isEditMode
    // The device changed or a reapply was forced, but it cannot be validated (no device id,
    // download running or edit mode), so nothing is applied and the list is reported unusable.
    if (shouldApply && !shouldValidate) {
        return false
    }
    // A caller-supplied id is reused. Otherwise a new validation is begun only when
    // validateDeviceAccess will actually run, so a pre-fetched result does not start a second one.
    val validationId = selectionValidationId
        ?: if (shouldValidate && nextDeviceAccess == null) {
            model.beginSelectionValidation(resolution.effectiveDeviceId, finishRefresh)
        } else {
            null
        }
    // A supplied access result wins over validating again. Null when no validation is due.
    val deviceAccess = when {
        nextDeviceAccess != null -> nextDeviceAccess
        !shouldValidate -> null
        else -> validateDeviceAccess(resolution.effectiveDeviceId)
    }
    // A newer selection validation has started meanwhile; this result is stale.
    if (validationId != null && !model.isSelectionValidationCurrent(validationId, resolution.effectiveDeviceId)) {
        return false
    }
    // Any result other than Inaccessible, including null, counts as accessible.
    val inaccessible = deviceAccess as? DeviceFilterAccessValidation.Inaccessible
    val usable = !resolution.effectiveDeviceId.isNullOrBlank() &&
        inaccessible == null &&
        !state.isDownloading &&
        !state.isEditMode &&
        shouldApply
    // Since !shouldApply already implies the same device, this holds exactly when nothing is being
    // reapplied. The current accessibility and error message are then kept.
    val keepsCurrentDevice = !shouldApply && state.selectedDeviceId == resolution.effectiveDeviceId
    val accessible = if (shouldValidate) {
        inaccessible == null
    } else if (keepsCurrentDevice) {
        state.selectedDeviceAccessible
    } else {
        true
    }
    val message: UiText? = if (shouldValidate) {
        inaccessible?.message
    } else if (keepsCurrentDevice && !state.selectedDeviceAccessible) {
        state.errorMessage
    } else {
        null
    }
    // Treated as forced when validation ran, so a freshly validated result is applied.
    val applied = model.applySharedSelection(
        sharedSelection,
        accessible,
        message,
        forceApply || shouldValidate,
        finishRefresh,
    )
    val writeBackSelection = applied.writeBackSelection
    // The store is written only when the resolved selection differs, which avoids redundant
    // updates for an unchanged selection.
    if (writeBackSelection != null && writeBackSelection != sharedDeviceSelectionStore.currentSelection()) {
        sharedDeviceSelectionStore.setSelection(
            writeBackSelection,
            applied.writeBackSource ?: SharedSelectionSource.VideosAutoResolve,
        )
    }
    // False whenever the selection was not applied, even if the unchanged device is accessible.
    return usable
}

/**
 * Re-validates the device of the current shared selection through [action] and then applies the selection
 * with the fresh access result.
 */
private fun retryCurrentSelectionWithValidation(
    scope: CoroutineScope,
    action: SingleFlightAction,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    model: SdVideoViewModel,
    revalidateDeviceAccess: suspend (String?) -> com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation,
    validateDeviceAccess: suspend (String?) -> com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation,
    finishRefresh: Boolean,
) {
    launchSingleFlight(scope, action) {
        val sharedSelection = sharedDeviceSelectionStore.currentSelection()
        val deviceId = when (sharedSelection) {
            is SharedDeviceSelection.Device -> sharedSelection.deviceId
            // "All" has no device id, so the id passed on is null.
            SharedDeviceSelection.All -> null
        }
        // Begun before revalidating, so results of earlier in-flight validations become stale.
        // Passing this id keeps syncSharedSelection from beginning another.
        val selectionValidationId = model.beginSelectionValidation(deviceId, finishRefresh)
        val deviceAccess = revalidateDeviceAccess(deviceId)
        syncSharedSelection(
            model = model,
            validateDeviceAccess = validateDeviceAccess,
            sharedDeviceSelectionStore = sharedDeviceSelectionStore,
            sharedSelection = sharedSelection,
            forceApply = true,
            finishRefresh = finishRefresh,
            nextDeviceAccess = deviceAccess,
            selectionValidationId = selectionValidationId,
        )
    }
}

private fun handleRefresh(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    action: SingleFlightAction,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    revalidateDeviceAccess: suspend (String?) -> com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation,
    validateDeviceAccess: suspend (String?) -> com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation,
) {
    val state = model.uiState.value
    // In the error state the device access is re-validated and reapplied instead of a plain
    // refresh.
    if (state.isError) {
        retryCurrentSelectionWithValidation(
            scope = scope,
            action = action,
            sharedDeviceSelectionStore = sharedDeviceSelectionStore,
            model = model,
            revalidateDeviceAccess = revalidateDeviceAccess,
            validateDeviceAccess = validateDeviceAccess,
            finishRefresh = true,
        )
    } else {
        model.refresh()
    }
}

/**
 * Starts the download of [ui], or shows a toast when its status does not allow a new download.
 */
private fun requestDownload(
    context: android.content.res.Resources,
    model: SdVideoViewModel,
    ui: VideoItemUi,
) {
    // Videos whose status forbids a new download only get a toast.
    if (!canRequestVideoDownload(ui.status)) {
        ServiceLocator.toaster.show(context.getString(R.string.cloudsd_already_downloaded))
        return
    }
    model.downloadVideo(ui)
}

/**
 * Shows the delete confirmation dialog for [ui] and deletes it on confirm.
 */
private fun showDeleteConfirmDialog(
    scope: CoroutineScope,
    model: SdVideoViewModel,
    context: Resources,
    ui: VideoItemUi,
) {
    scope.launch {
        val result = ServiceLocator.dialogs.alert(
            AlertSpec {
                title = context.getString(R.string.media_delete_confirm_title).asUiText()
                message = context.getString(R.string.media_delete_confirm_message).asUiText()
                confirm(
                    "delete",
                    context.getString(R.string.media_delete),
                )
                cancel(
                    "cancel",
                    context.getString(R.string.global_cancel),
                )
            }
        )
        // Only an explicit confirm deletes.
        when (result) {
            AlertResult.Confirmed -> {
                model.deleteVideo(ui)
            }
            else -> {} // cancelled or dismissed — no-op
        }
    }
}
