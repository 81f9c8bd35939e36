/*
 * Adds a 4G camera from its label's QR code in two stages. First, CaptureActivity is given a
 * synthetic NV21 preview frame that holds the code; it decodes the frame, finishes, and returns
 * the raw text plus separate IMEI and ICCID extras. Then those extras are fed to
 * AddDeviceViewModel in FourG mode, with a network IMEI lookup repository aimed at VendorServer.
 * The looper is stepped until the view model holds the camera id that the lookup returned.
 */
package com.pelvivio.look_cam.ui.device.add

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.repository.device.NetworkImeiDeviceLookupRepository
import com.pelvivio.look_cam.review.NoopReviewPromptTracker
import com.pelvivio.stubs.vendor.VendorServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Adding a 4G camera from its label's QR code: CaptureActivity decodes a preview frame and hands the text back; the
 * add-device view model reads it as AddDeviceRouteEntry does and asks the stand-in lookup server for the camera id.
 */
@RunWith(RobolectricTestRunner::class)
class QrScanAddTest {

    /**
     * VendorServer is started partway through the test; stopping it here also covers runs where an
     * assertion fails first.
     */
    @After
    fun tearDown() {
        VendorServer.stop()
    }

    /** An NV21 preview frame of [width] x [height] showing [text] as a QR code. */
    @Suppress("DEPRECATION")
    private fun frameShowing(text: String, width: Int, height: Int): ByteArray {
        // Leaves a 10-pixel margin on each side: the code is side by side pixels, drawn from (10,
        // 10).
        val side = minOf(width, height) - 20
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // NV21 holds width*height luma bytes followed by width*height/2 interleaved chroma bytes.
        // For 640x480 that is 307200 + 153600 = 460800 bytes. Filling everything with 128 makes
        // the chroma neutral, so only the luma written below carries the picture.
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            // The subtractions map frame pixels to matrix cells; pixels outside the code area are
            // never read from the matrix.
            val inCode = x - 10 in 0 until side && y - 10 in 0 until side && matrix[x - 10, y - 10]
            // Dark modules become luma 0 and everything else becomes 255, but only the luma plane
            // is written.
            frame[y * width + x] = if (inCode) 0 else 255.toByte()
        }
        return frame
    }

    @Test
    @Suppress("DEPRECATION")
    fun aScannedImeiCodeIsHandedBackAndResolvedToItsCamera() {
        // The activity starts with capture.isFourGMode set to true; its result then carries the
        // IMEI and ICCID read from the code as separate extras.
        val intent = Intent().putExtra("capture.isFourGMode", true)
        val controller = Robolectric.buildActivity(CaptureActivity::class.java, intent).setup()
        val activity = controller.get()
        // The frame is built at the camera's own preview size, so the byte count matches the
        // dimensions the activity decodes with.
        val size = Camera.open().parameters.previewSize

        // No Camera instance is passed, only the frame bytes.
        activity.onPreviewFrame(frameShowing("IMEI:861234567890123;ICCID:89860123456789012345", size.width, size.height), null)

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals("861234567890123", result.getStringExtra("lookup_imei"))
        assertEquals("89860123456789012345", result.getStringExtra("lookup_iccid"))

        // What AddDeviceRouteEntry does with the result.
        VendorServer.start()
        // An empty camera list is enough: only the device repository is needed for the view model.
        val stack = AddDeviceTestStack("""{"cameras":[]}""")
        val lookup = NetworkImeiDeviceLookupRepository(
            baseUrl = "http://lookup.vendor.example:8000/",
            imeiBusinessName = stack.app.packageName,
            logger = AddDeviceTestStack.QuietLogger,
            networkClient = NetworkClientFactory.create("http://lookup.vendor.example:8000/", false, AddDeviceTestStack.QuietLogger),
        )
        val viewModel = AddDeviceViewModel.Factory(stack.deviceRepository, lookup, NoopReviewPromptTracker).create(AddDeviceViewModel::class.java)
        viewModel.setEntryMode(AddDeviceEntryMode.FourG)
        // Reads the raw text the way the route entry does: trimmed, and an empty string if the
        // extra is missing.
        val scanned = result.getStringExtra("result").orEmpty().trim()
        // The identity is cached before onScanResult, which is what the lookup that follows is
        // driven by.
        viewModel.cacheScannedNetworkIdentity(scanned, result.getStringExtra("lookup_imei")!!, result.getStringExtra("lookup_iccid")!!)
        viewModel.onScanResult(scanned)
        // ifEmpty turns an empty id into null, so runMainUntil keeps stepping until the lookup has
        // filled in the id.
        stack.runMainUntil { viewModel.uiState.value.deviceId.ifEmpty { null } }
        assertEquals("C654321FGHIJ", viewModel.uiState.value.deviceId)
        stack.close()
    }
}
