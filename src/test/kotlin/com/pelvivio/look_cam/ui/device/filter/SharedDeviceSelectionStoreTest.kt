/*
 * Checks PersistentSharedDeviceSelectionStore over MmkvMediaOperatePrefs: which selections survive
 * into a new store instance, and when revokeIfCurrent resets the selection to All. A restart is
 * modelled by building a new store on the same application context, so the new store only sees
 * what the earlier one persisted.
 */
package com.pelvivio.look_cam.ui.device.filter

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.datasource.media.MmkvMediaOperatePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The camera chosen across the media and message pages, kept in the MMKV-backed media prefs. */
@RunWith(RobolectricTestRunner::class)
class SharedDeviceSelectionStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each call makes a new store and a new prefs object, both backed by the application context's
     * storage.
     */
    private fun newStore() = PersistentSharedDeviceSelectionStore(MmkvMediaOperatePrefs(context))

    @Test
    fun theUsersPickIsKeptForTheNextStartAndAPagesFallbackIsNot() {
        val store = newStore()
        store.setSelection(SharedDeviceSelection.Device("cam-a"), SharedSelectionSource.UserVideos)
        // A page's auto-resolve changes the live value but leaves the persisted user pick as it
        // was.
        store.setSelection(SharedDeviceSelection.Device("cam-b"), SharedSelectionSource.VideosAutoResolve)
        assertEquals(SharedDeviceSelection.Device("cam-b"), store.selectionFlow.value)

        val restarted = newStore()
        // The new store starts from cam-a, the last pick made by a user source.
        assertEquals(SharedDeviceSelection.Device("cam-a"), restarted.currentSelection())

        // Clearing the persisted device resets both this store and any later store to All.
        restarted.clearDeviceSelection("cam-a")
        assertEquals(SharedDeviceSelection.All, restarted.currentSelection())
        assertEquals(SharedDeviceSelection.All, newStore().currentSelection())
    }

    @Test
    fun revokeFallsBackToAllOnlyWhileTheSelectionIsUnchanged() {
        val store = newStore()
        store.setSelection(SharedDeviceSelection.Device("cam-a"), SharedSelectionSource.UserMessage)
        store.setSelection(SharedDeviceSelection.Device("cam-b"), SharedSelectionSource.UserMessage)
        // The current selection is cam-b, so revoking cam-a returns false and changes nothing.
        assertFalse(store.revokeIfCurrent(SharedDeviceSelection.Device("cam-a"), SharedSelectionSource.VideosAutoResolve))
        assertEquals(SharedDeviceSelection.Device("cam-b"), store.currentSelection())

        // Revoking the current selection returns true, resets it to All, and persists All for the
        // next store.
        assertTrue(store.revokeIfCurrent(SharedDeviceSelection.Device("cam-b"), SharedSelectionSource.VideosAutoResolve))
        assertEquals(SharedDeviceSelection.All, store.currentSelection())
        assertEquals(SharedDeviceSelection.All, newStore().currentSelection())
    }
}
