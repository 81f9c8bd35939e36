/*
 * Plain JVM tests, with no Robolectric runner, of the extensions that turn live preview failures
 * into UI values. toUiText picks a string resource per LivePreviewFailureReason. toUiError carries
 * the LivePreviewObservedStatus over as a DeviceStatus, isPasswordError tells password failures
 * apart, and toAppResult turns a LivePreviewResult into an AppResult. Several reasons share one
 * message: an Offline session failure, NotConnected and ConnectionLost(-12) all map to
 * live_view_error_offline.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewError
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewFailureReason
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewObservedStatus
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState
import com.pelvivio.look_cam.repository.device.DeviceStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LivePreviewUiErrorTest {
    /**
     * The cast throws ClassCastException if a reason maps to any UiText other than Resource, which
     * fails the test.
     */
    private fun messageOf(reason: LivePreviewFailureReason): Int =
        (reason.toUiText() as UiText.Resource).resId

    @Test
    fun eachFailureReasonMapsToItsMessage() {
        assertEquals(R.string.live_view_error_password, messageOf(LivePreviewFailureReason.SessionOpenFailed(PpcsSessionState.PasswordError)))
        // A session that failed with InvalidId gives the same message as the InvalidDeviceId
        // reason on the next line.
        assertEquals(R.string.live_view_error_invalid_device, messageOf(LivePreviewFailureReason.SessionOpenFailed(PpcsSessionState.InvalidId)))
        assertEquals(R.string.live_view_error_invalid_device, messageOf(LivePreviewFailureReason.InvalidDeviceId))
        assertEquals(R.string.live_view_error_offline, messageOf(LivePreviewFailureReason.SessionOpenFailed(PpcsSessionState.Offline)))
        assertEquals(R.string.live_view_error_offline, messageOf(LivePreviewFailureReason.NotConnected))
        assertEquals(R.string.live_view_error_offline, messageOf(LivePreviewFailureReason.ConnectionLost(-12)))
        assertEquals(R.string.live_view_error_ppcs_unavailable, messageOf(LivePreviewFailureReason.PpcsUnavailable))
        assertEquals(R.string.live_view_error_decoder_unavailable, messageOf(LivePreviewFailureReason.DecoderUnavailable))
        assertEquals(R.string.live_view_error_timeout, messageOf(LivePreviewFailureReason.PlaybackTimeout))
        // DeviceRejected(1) and InvalidPlaybackSource both fall under the command-failed message.
        assertEquals(R.string.live_view_error_command_failed, messageOf(LivePreviewFailureReason.DeviceRejected(1)))
        assertEquals(R.string.live_view_error_command_failed, messageOf(LivePreviewFailureReason.InvalidPlaybackSource))
    }

    @Test
    fun observedStatusBecomesTheDeviceStatusAndOnlyAPasswordFailureAsksForThePassword() {
        val error = LivePreviewError(
            LivePreviewFailureReason.SessionOpenFailed(PpcsSessionState.PasswordError),
            LivePreviewObservedStatus.PasswordError,
        )
        assertEquals(DeviceStatus.PasswordError, error.toUiError().observedStatus)
        // A null observed status stays null in the UI error.
        assertEquals(null, LivePreviewError(LivePreviewFailureReason.CommandFailed, null).toUiError().observedStatus)
        assertTrue(error.reason.isPasswordError())
        // A session that failed while Offline is not treated as a password error.
        assertFalse(LivePreviewFailureReason.SessionOpenFailed(PpcsSessionState.Offline).isPasswordError())
    }

    @Test
    fun resultsBecomeAppResults() {
        // Success keeps its Unit payload.
        assertEquals(AppResult.Success(Unit), LivePreviewResult.Success(Unit).toAppResult())
        val failure = LivePreviewResult.Failure(LivePreviewFailureReason.NotConnected).toAppResult()
        // The error message is the same resource that toUiText gives NotConnected above.
        assertEquals(UiText.Resource(R.string.live_view_error_offline), (failure as AppResult.Error).message)
    }
}
