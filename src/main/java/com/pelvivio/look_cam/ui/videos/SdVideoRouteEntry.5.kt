package com.pelvivio.look_cam.ui.videos

import android.content.res.Resources
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.repository.cloud.CloudObsRegion
import com.pelvivio.look_cam.repository.cloud.CloudObsRegions
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageUiState
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.dialog.SingleChoiceDialogRequest

private fun confirmSaveCloudRegion(
    resources: Resources,
    model: CloudStorageViewModel,
    region: CloudObsRegion
) {
    // The region key is saved only on confirm. Cancelling leaves the stored region as it was.
    ServiceLocator.dialogService.showConfirm(
        ConfirmDialogRequest(
            title = resources.getString(R.string.cloud_region_confirm_title),
            message = resources.getString(
                R.string.cloud_region_confirm_message,
                resources.getString(region.labelResId)
            ),
            confirmText = resources.getString(R.string.global_save),
            cancelText = resources.getString(R.string.global_cancel),
            onConfirm = { model.saveCloudObsRegion(region.key) }
        )
    )
}

private fun showCloudRegionDialog(
    resources: Resources,
    state: CloudStorageUiState,
    model: CloudStorageViewModel
) {
    val regions = CloudObsRegions.all
    // Preselect the current region, falling back to the default one
    val checkedIndex = regions.indexOfFirst { it.key == state.cloudObsRegion.key }
        .takeIf { it >= 0 } ?: regions.indexOf(CloudObsRegions.default)
    // Options are built in the same order as regions, so the index the dialog returns maps
    // straight back to a region.
    val options = regions.map { resources.getString(it.labelResId) }
    // Picking a region saves nothing yet. It only opens a second confirmation, and an index
    // outside the list is ignored.
    ServiceLocator.dialogService.showSingleChoice(
        SingleChoiceDialogRequest(
            title = resources.getString(R.string.cloud_region_dialog_title),
            options = options,
            checkedIndex = checkedIndex,
            onConfirm = { index -> regions.getOrNull(index)?.let { confirmSaveCloudRegion(resources, model, it) } }
        )
    )
}
