@file:Suppress("DEPRECATION")

package com.pelvivio.look_cam.ui.device.add

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.hardware.Camera
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.pelvivio.look_cam.R

/**
 * Scans a camera's QR code with the phone's camera and hands the text back to the add-device
 * screen: the extra "result" holds the decoded text and, for a 4G camera's code ("capture.isFourGMode"),
 * "lookup_imei" / "lookup_iccid" hold the IMEI and ICCID found in it, if any. The camera preview
 * runs through the platform camera API; each preview frame (NV21, its Y plane is the picture's
 * luminance) is decoded with ZXing until a QR code is found.
 */
class CaptureActivity : Activity(), Camera.PreviewCallback, SurfaceHolder.Callback {

    private var camera: Camera? = null
    private var previewWidth = 0
    private var previewHeight = 0
    private var surfaceReady = false
    private var delivered = false
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }
    private lateinit var preview: SurfaceView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preview = SurfaceView(this).apply { holder.addCallback(this@CaptureActivity) }
        val hint = TextView(this).apply {
            setText(R.string.capture_hint)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(32, 32, 32, 96)
        }
        setContentView(
            FrameLayout(this).apply {
                setBackgroundColor(Color.BLACK)
                addView(preview, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                addView(hint, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            },
        )
        title = getString(R.string.capture_title)
    }

    override fun onResume() {
        super.onResume()
        // Without a camera there is nothing to scan; the caller reads a cancelled result.
        val opened = runCatching { Camera.open() }.getOrNull() ?: return finish()
        val size = opened.parameters.previewSize
        previewWidth = size.width
        previewHeight = size.height
        opened.setPreviewCallback(this)
        camera = opened
        if (surfaceReady) startPreview()
    }

    override fun onPause() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        super.onPause()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        camera?.stopPreview()
    }

    private fun startPreview() {
        val current = camera ?: return
        runCatching {
            current.setPreviewDisplay(preview.holder)
            current.startPreview()
        }
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        if (delivered || data == null || previewWidth <= 0 || data.size < previewWidth * previewHeight) return
        val source = PlanarYUVLuminanceSource(data, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false)
        val text = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text.trim()
        } catch (notFound: NotFoundException) {
            return
        } finally {
            reader.reset()
        }
        if (text.isBlank()) return
        delivered = true
        val result = Intent().putExtra(EXTRA_RESULT, text)
        if (intent.getBooleanExtra(EXTRA_FOUR_G_MODE, false)) {
            // A 4G camera's label may name its modem instead of the camera: IMEI (15 digits) and ICCID (19-20 digits from 89).
            IMEI.find(text)?.let { result.putExtra(EXTRA_LOOKUP_IMEI, it.value) }
            ICCID.find(text)?.let { result.putExtra(EXTRA_LOOKUP_ICCID, it.value) }
        }
        setResult(RESULT_OK, result)
        finish()
    }

    private companion object {
        const val EXTRA_RESULT = "result"
        const val EXTRA_LOOKUP_IMEI = "lookup_imei"
        const val EXTRA_LOOKUP_ICCID = "lookup_iccid"
        const val EXTRA_FOUR_G_MODE = "capture.isFourGMode"
        val IMEI = Regex("(?<!\\d)\\d{15}(?!\\d)")
        val ICCID = Regex("(?<!\\d)89\\d{17,18}(?!\\d)")
    }
}
