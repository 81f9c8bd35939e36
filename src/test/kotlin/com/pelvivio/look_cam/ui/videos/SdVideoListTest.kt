/*
 * Tests the SD page of the Videos tab against three simulated cameras: one with 35 clips on its
 * card, one reporting no card and one with a card error. The view-model tests build the view model
 * through its Factory from the environment's repositories. Because the view model runs on the main
 * looper, they pump that looper in polling loops. A single background collector gathers UI events
 * into a synchronized list, and awaitEvent takes events out of it. The last two tests launch
 * MainActivity through the Compose test harness, so they use ServiceLocator's objects instead of
 * the environment's repositories.
 */
package com.pelvivio.look_cam.ui.videos

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.media.MmkvMediaOperatePrefs
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.refresh.InMemoryRefreshInvalidationStore
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The SD page of the Videos tab, through SdVideoViewModel as its route entry builds it and in the running app, against
 * the PPCS stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SdVideoListTest {
    /**
     * All three app ids are passed, so close disconnects each of them.
     */
    private val env = SdTestEnvironment(CAMERAS, listOf(SD_CAM, NO_CARD, CARD_ERROR))

    // The one collector of the view model's events, so waiting for one never blocks the main looper.
    private val events = Collections.synchronizedList(mutableListOf<UiEvent>())
    /**
     * Runs the collector on the Default dispatcher, off the main looper the tests pump.
     */
    private val eventScope = CoroutineScope(Dispatchers.Default)

    @After
    fun tearDown() {
        // The collector is stopped before the environment is torn down.
        eventScope.cancel()
        env.close()
    }

    private fun viewModel(vararg cameras: String): SdVideoViewModel {
        // Saves each camera in the device repository before the view model is built.
        runBlocking { cameras.forEach { env.deviceRepository.addDevice(it, it, "secret") } }
        return SdVideoViewModel.Factory(
            repository = env.deviceFileRepository,
            deviceRepository = env.deviceRepository,
            mediaRepository = env.mediaRepository,
            operatePrefs = MmkvMediaOperatePrefs(env.app),
            downloadCenterRepository = env.downloadCenter(),
            sdRefreshInvalidationStore = env.sdRefreshInvalidationStore,
            localMediaRefreshInvalidationStore = InMemoryRefreshInvalidationStore(),
            logger = env.logger,
        ).create(SdVideoViewModel::class.java).also { vm -> eventScope.launch { vm.uiEvent.collect { events += it } } }
    }

    /** Runs the main looper (the view model's dispatcher), its clock going on with the real time, until the state matches. */
    private fun SdVideoViewModel.await(until: (SdVideoUiState) -> Boolean): SdVideoUiState {
        val deadline = System.currentTimeMillis() + 30_000L
        while (true) {
            // Each round advances the looper's clock by 10 ms, so delayed work falls due as real
            // time passes. The sleep gives work off the looper time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            val state = uiState.value
            if (until(state)) return state
            // Fails after 30 seconds, naming the last state seen.
            check(System.currentTimeMillis() < deadline) { "state never matched: $state" }
            Thread.sleep(10L)
        }
    }

    /** Runs the main looper until an event [match] accepts has come, and takes it. */
    private fun awaitEvent(match: (UiEvent) -> Boolean): UiEvent {
        val deadline = System.currentTimeMillis() + 30_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Removes the matched event, so a later wait for the same kind needs a new event. The
            // lock keeps the collector from adding to the list mid-scan.
            synchronized(events) { events.firstOrNull(match)?.let { events.remove(it); return it } }
            check(System.currentTimeMillis() < deadline) { "no such event among $events" }
            Thread.sleep(10L)
        }
    }

    @Test
    fun listsTheCardNewestFirstPagesThroughItAndDeletes() {
        val vm = viewModel(SD_CAM)
        val first = vm.await { !it.isLoading && it.videos.isNotEmpty() }
        // The first page holds 30 of the 35 clips and starts with clip34, whose time value is the
        // largest.
        assertEquals(30, first.videos.size)
        assertTrue(first.canLoadMore)
        assertEquals("$DIR/${fileName(34)}", first.videos.first().path)

        vm.loadMore()
        // The second page adds the remaining 5 clips, ending with clip00, the oldest.
        val all = vm.await { !it.isLoadingMore && it.videos.size == 35 }
        assertFalse(all.canLoadMore)
        assertEquals("$DIR/${fileName(0)}", all.videos.last().path)

        // A downloaded video opens as a local file; one still on the card plays from the card.
        vm.downloadVideo(all.videos[2])
        val downloaded = vm.await { it.videos[2].status == VideoFileStatus.Downloaded }.videos[2]
        vm.playVideo(downloaded)
        assertEquals(UiEvent.OpenFile(downloaded.localPath!!, "video/*"), awaitEvent { it is UiEvent.OpenFile })
        vm.playVideo(all.videos[3])
        // A clip that was not downloaded opens device playback for the selected camera.
        assertEquals(SD_CAM, (awaitEvent { it is UiEvent.OpenDeviceFilePlayback } as UiEvent.OpenDeviceFilePlayback).deviceId)

        vm.toggleEditMode()
        vm.toggleVideoSelection(all.videos[0])
        vm.toggleVideoSelection(all.videos[1])
        vm.deleteSelectedVideos()
        // Deleting clips 0 and 1 leaves 33 and ends edit mode.
        val left = vm.await { !it.isRefreshing && it.videos.size == 33 }
        assertFalse(left.isEditMode)
        awaitEvent { it == UiEvent.Toast(UiText.Resource(R.string.cloudsd_delete_selected_success)) }
        // The camera no longer lists them.
        val reloaded = runBlocking { env.deviceFileRepository.refreshTfVideoList(SD_CAM, "secret", 1, 50) }
        assertEquals(33, (reloaded as AppResult.Success).data.allCount)
    }

    @Test
    fun noCardIsAnEmptyPageWithItsMessageAndACardErrorIsAnError() {
        val vm = viewModel(NO_CARD, CARD_ERROR)
        vm.selectDevice(NO_CARD)
        // The no-card camera produces its toast but leaves an empty, non-error page.
        awaitEvent { it == UiEvent.Toast(UiText.Resource(R.string.cloudsd_sd_no_card)) }
        val noCard = vm.uiState.value
        assertEquals(NO_CARD, noCard.selectedDeviceId)
        assertTrue(noCard.videos.isEmpty())
        assertFalse(noCard.isError)

        vm.selectDevice(CARD_ERROR)
        // The card-error camera ends in the error state with the card-error message.
        val cardError = vm.await { it.selectedDeviceId == CARD_ERROR && it.isError }
        assertEquals(UiText.Resource(R.string.cloudsd_sd_card_error), cardError.errorMessage)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theVideosTabOfTheRunningAppListsTheFirstSavedCamerasCard() {
        // The running app builds its own objects, so the cameras are saved through ServiceLocator.
        runBlocking { listOf(SD_CAM, NO_CARD, CARD_ERROR).forEach { ServiceLocator.deviceRepository.addDevice(it, it, "secret") } }
        runAndroidComposeUiTest<MainActivity> {
            // The last saved camera's id being on screen shows the app has loaded the saved
            // cameras.
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(CARD_ERROR).fetchSemanticsNodes().isNotEmpty() }
            // The bar is drawn last, so its item is the last node with the tab's title.
            onAllNodesWithText("Videos").onLast().performClick()
            // clip34 appearing shows the tab listed the card of SD_CAM, the first saved camera.
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(fileName(34)).fetchSemanticsNodes().isNotEmpty() }
            // The top bar's left button is edit: a tap puts Delete in Downloads' place, and Back leaves edit mode.
            onNodeWithContentDescription("Edit").performClick()
            waitUntil { onAllNodesWithContentDescription("Delete").fetchSemanticsNodes().isNotEmpty() }
            // Back is dispatched on the UI thread, where the back dispatcher is driven.
            runOnUiThread { activity!!.onBackPressedDispatcher.onBackPressed() }
            waitUntil { onAllNodesWithContentDescription("Downloads").fetchSemanticsNodes().isNotEmpty() }
            // The filter bar's device label opens the device sheet.
            onNodeWithText(SD_CAM).performClick()
            // The device sheet is drawn as views, not Compose nodes, so it is found by walking the
            // window's view tree.
            waitUntil { showsText(activity!!.window.decorView, "Select device") }
            // With cameras saved, the tab never says there are none.
            assertFalse(ShadowToast.showedToast(NO_DEVICE))
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theVideosTabWithNoCameraSavedSaysSo() {
        runAndroidComposeUiTest<MainActivity> {
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Videos").fetchSemanticsNodes().isNotEmpty() }
            onAllNodesWithText("Videos").onLast().performClick()
            // With no saved camera, the only sign on this tab is the toast.
            waitUntil(timeoutMillis = 15_000) { ShadowToast.showedToast(NO_DEVICE) }
        }
    }

    /** Whether a shown view under [view] reads [text] (the dialog library draws its dialogs as views in the window). */
    private fun showsText(view: View, text: String): Boolean =
        view.isShown && view is TextView && view.text.toString() == text ||
            view is ViewGroup && (0 until view.childCount).any { showsText(view.getChildAt(it), text) }

    private companion object {
        const val SD_CAM = "B300001SDLST"
        const val NO_CARD = "B300002NOCRD"
        const val CARD_ERROR = "B300003BADCD"
        const val DIR = "/mnt/sd/record"
        const val NO_DEVICE = "No device yet. Add a camera first."

        /**
         * Indexes are zero-padded to two digits, so 3 gives clip03.mp4.
         */
        fun fileName(i: Int) = "clip%02d.mp4".format(i)

        private fun camera(did: String, tfState: Int, files: String) =
            """{"did":"$did","password":"secret","lan":true,
            "login":{"deviceType":"ipc","timeStatus":1,"timeFlag":1,"audioType":0,"sampleRate":8000},
            "tf":{"state":$tfState},"files":[$files]}"""

        /**
         * The first camera has 35 clips of 1000 bytes, each 60 seconds newer than the one before.
         * The tf state is 1 for that camera, 0 for the no-card camera and 2 for the card-error
         * one, matching the outcomes the tests expect.
         */
        val CAMERAS = """{"cameras":[
            ${camera("BHCC-300001-SDLST", 1, (0 until 35).joinToString(",") {
                """{"name":"${fileName(it)}","path":"$DIR/${fileName(it)}","sizeBytes":1000,"timeSeconds":${1_717_000_000 + it * 60}}"""
            })},
            ${camera("BHCC-300002-NOCRD", 0, "")},
            ${camera("BHCC-300003-BADCD", 2, "")}]}"""
    }
}
