/*
 * Runs a password prompt for a live view: it shows an input dialog for a new device password and
 * checks each entry against DeviceAccessPasswordPolicy. On confirmation it saves the trimmed value
 * through the device repository for route.deviceId. A successful save asks the view model to
 * reload, then restarts the preview through startPreview, passing on every captured state holder,
 * job slot and reference so the restart works on the same state the screen uses. Cancelling ends
 * without any effect, and a failed save only shows a toast and does not restart the preview.
 */
package com.pelvivio.look_cam.ui.device.live

import android.content.Context
import android.content.res.Resources
import android.text.InputType
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.input
import com.pelvivio.dialog.api.result.InputResult
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewConfig
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease
import com.pelvivio.look_cam.repository.device.DeviceAccessPasswordPolicy
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Keeps the screen's state holders by reference rather than their values, so each invocation sees
 * whatever they hold at that moment. showPasswordErrorDialog is a Ref whose current function is
 * passed on to startPreview, not called here.
 */
class PasswordUpdateLambda(
    private val route: LiveViewRoute,
    private val vm: LiveViewViewModel,
    private val context: Context,
    private val resources: Resources,
    private val dialogMaskColor: Int,
    private val scope: CoroutineScope,
    private val startedConfig: MutableState<LivePreviewConfig?>,
    private val routeResumed: MutableState<Boolean>,
    private val previewView: MutableState<DisplayManagerView?>,
    private val renderTarget: MutableState<YuvRenderTarget?>,
    private val surfaceReady: MutableState<Boolean>,
    private val glViewResumed: MutableState<Boolean>,
    private val forceFreshSessionOnNextStart: MutableState<Boolean>,
    private val hasPreviewFrame: MutableState<Boolean>,
    private val previewPausedForBackground: MutableState<Boolean>,
    private val initialPreviewAutoRetryEligible: MutableState<Boolean>,
    private val initialPreviewAutoRetryConsumed: MutableState<Boolean>,
    private val currentStartAllowsAutoRetry: MutableState<Boolean>,
    private val preparedSessionLease: MutableState<PpcsSessionLease?>,
    private val previewStartWatchdogJob: MutableState<Job?>,
    private val previewResumeWatchdogJob: MutableState<Job?>,
    private val showPasswordErrorDialog: Ref.ObjectRef<() -> kotlin.Unit>,
    private val surfaceHostGeneration: MutableIntState,
    private val recreatePreviewHostOnResume: MutableState<Boolean>,
    private val pendingResumeAfterSurfaceReady: MutableState<Boolean>,
    private val activity: MainActivity,
    private val lifecycleOwner: LifecycleOwner,
    private val previewLifecycleJob: MutableState<Job?>
) : suspend (CoroutineScope) -> kotlin.Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
                // Suspends until the dialog returns a result. The whole dialog is described by the
                // InputSpec builder, and every text in it is resolved from string resources at the
                // time of the call.
                val result = ServiceLocator.dialogs.input(
                    InputSpec {
                        title = resources.getString(R.string.password_error_dialog_title).asUiText()
                        message = resources.getString(R.string.password_error_dialog_message).asUiText()
                        maskColor = dialogMaskColor
                        field {
                            hint = resources.getString(R.string.password_error_dialog_password_hint).asUiText()
                            // Combining the text class with the password variation makes the field
                            // mask typed characters.
                            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                            // Returns null to accept the value and a ValidationMessage to reject
                            // it. Rejected messages reach onFieldValidationError below, which
                            // resolves them with resolveLiveViewDialogUiText and shows them as a
                            // toast.
                            validator = { value ->
                                if (!DeviceAccessPasswordPolicy.isValidInput(value)) {
                                    ValidationMessage(resources.getString(R.string.device_add_pwd_invalid).asUiText())
                                } else {
                                    null
                                }
                            }
                        }
                        // The confirm button is labelled as a retry because a successful save
                        // leads straight into a new preview start below.
                        confirm(id = "ok", label = resources.getString(R.string.password_error_dialog_confirm_retry))
                        cancel(id = "cancel", label = resources.getString(R.string.global_cancel))
                    },
                    onFieldValidationError = { message ->
                        ServiceLocator.toaster.show(resolveLiveViewDialogUiText(resources, message))
                    }
                )
                // Any other result, such as cancel, returns without touching the repository or the
                // preview.
                if (result !is InputResult.Confirmed) return
                // Trimming happens after validation, so the validator saw the raw text. For
                // example, input with surrounding spaces is checked with the spaces and saved
                // without them.
                val nextPassword = result.value.trim()
                when (val modifyResult = ServiceLocator.deviceRepository.updateDevicePassword(route.deviceId, nextPassword)) {
                    is AppResult.Success -> {
                        // Reload is called before startPreview, so the view model is asked to pick
                        // up the changed device record before the next start.
                        vm.reload()
                        // showPasswordUpdateDialog is passed as true and forceFreshSession as
                        // false. The other arguments are the same holders this object captured,
                        // forwarded by name.
                        startPreview(
                            vm = vm,
                            scope = scope,
                            startedConfig = startedConfig,
                            routeResumed = routeResumed,
                            previewView = previewView,
                            renderTarget = renderTarget,
                            surfaceReady = surfaceReady,
                            glViewResumed = glViewResumed,
                            forceFreshSessionOnNextStart = forceFreshSessionOnNextStart,
                            hasPreviewFrame = hasPreviewFrame,
                            previewPausedForBackground = previewPausedForBackground,
                            initialPreviewAutoRetryEligible = initialPreviewAutoRetryEligible,
                            initialPreviewAutoRetryConsumed = initialPreviewAutoRetryConsumed,
                            currentStartAllowsAutoRetry = currentStartAllowsAutoRetry,
                            preparedSessionLease = preparedSessionLease,
                            previewStartWatchdogJob = previewStartWatchdogJob,
                            previewResumeWatchdogJob = previewResumeWatchdogJob,
                            route = route,
                            showPasswordErrorDialog = showPasswordErrorDialog,
                            surfaceHostGeneration = surfaceHostGeneration,
                            recreatePreviewHostOnResume = recreatePreviewHostOnResume,
                            pendingResumeAfterSurfaceReady = pendingResumeAfterSurfaceReady,
                            activity = activity,
                            lifecycleOwner = lifecycleOwner,
                            previewLifecycleJob = previewLifecycleJob,
                            showPasswordUpdateDialog = true,
                            forceFreshSession = false
                        )
                    }
                    is AppResult.Error -> ServiceLocator.toaster.show(modifyResult.message.asString(context))
                }
            }
}
