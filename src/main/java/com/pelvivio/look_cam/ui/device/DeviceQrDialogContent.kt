package com.pelvivio.look_cam.ui.device

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R

/** A camera's QR code with its name above and its id below; no image when none could be made. */
@Composable
fun DeviceQrDialogContent(
    displayName: String,
    deviceId: String,
    qrBitmap: Bitmap?,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = displayName, fontWeight = FontWeight.Bold)
        if (qrBitmap != null) {
            Image(
                bitmap = qrBitmap.asImageBitmap(),
                contentDescription = stringResource(R.string.device_action_qr_code),
                modifier = Modifier.size(200.dp),
            )
        }
        Text(text = "${stringResource(R.string.device_qr_dialog_id_label)} $deviceId")
    }
}
