package com.pelvivio.look_cam.ui.cloud.files

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * 是否为旧版 CS 流格式的云端文件。
 */
fun CloudFileItemUi.isLegacyCsStream(): Boolean {
    return format == CloudFileFormat.LegacyCsStream
}

@Composable
private fun CloudFilesAdapterItem(
    ui: CloudFileItemUi?,
    onItemClick: (CloudFileItemUi) -> Unit,
    onItemLongClick: (CloudFileItemUi) -> Unit,
    onActionClick: (CloudFileItemUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null item still takes its slot as an empty Box, without the 8 dp bottom padding that a
    // real card gets.
    if (ui == null) {
        Box(modifier = modifier)
    } else {
        CloudFileItemCard(
            ui = ui,
            onItemClick = onItemClick,
            onItemLongClick = onItemLongClick,
            onActionClick = onActionClick,
            modifier = modifier.padding(bottom = 8.dp),
        )
    }
}

@Preview
@Composable
private fun CloudFilesAdapterItemPreview() {
    // Preview uses the shared sample item and no-op callbacks.
    LookCamComposeTheme {
        val item = cloudFilesPreviewItem
        CloudFilesAdapterItem(
            ui = item,
            onItemClick = {},
            onItemLongClick = {},
            onActionClick = {},
        )
    }
}
