/*
 * Holds one composable lambda that draws a single cloud-file row as fixed sample content. The row
 * is downloading at 36 percent and is selected, and its open, download and delete handlers do
 * nothing.
 */
package com.pelvivio.look_cam.ui.cloud.files

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$CloudFilesAdapterKt` {

    // Preview content: a single item in the downloading state
    internal var `lambda$-987703543`: @Composable () -> Unit = {
        CloudFilesAdapterItem(
            item = CloudFileItemUi(
                id = 1,
                fileName = "Cloud_2026-04-09_14-14.mp4",
                eventTimeMillis = 1_775_000_000_000L,
                sizeBytes = 16_777_216L,
                status = CloudFileStatus.Downloading,
                downloadProgress = 36,
                selected = true,
            ),
            onOpen = {},
            onDownload = {},
            onDelete = {},
        )
    }
}
