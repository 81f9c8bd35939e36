/*
 * Wraps showCloudDeviceFilterDialog in a suspend function object. The context, resources, cloud
 * storage view model, shared device selection store, scope and SingleFlightAction it needs are all
 * bound when the object is built. A caller then only has to invoke it from a coroutine to open the
 * dialog with those same dependencies.
 */
package com.pelvivio.look_cam.ui.videos

import android.content.Context
import android.content.res.Resources
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import kotlinx.coroutines.CoroutineScope

/**
 * 在协程中打开云设备筛选对话框。
 */
internal class SdVideoCloudFilterDialogLauncher(
    private val scope: CoroutineScope,
    private val cloudFilterDialogAction: SingleFlightAction,
    private val context: Context,
    private val resources: Resources,
    private val cloudVm: CloudStorageViewModel,
    private val sharedDeviceSelectionStore: SharedDeviceSelectionStore,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        showCloudDeviceFilterDialog(
            scope = scope,
            action = cloudFilterDialogAction,
            context = context,
            resources = resources,
            cloudVm = cloudVm,
            sharedSelectionStore = sharedDeviceSelectionStore,
        )
    }
}
