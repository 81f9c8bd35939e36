/*
 * Exercises a navigator that keeps one back stack per top-level tab, each starting on that tab's
 * root route. navigate puts a route on the stack of the tab it belongs to and makes that tab
 * current. goBack pops the current stack, then falls back to the start tab, then answers false.
 * Per-entry handles and view model stores last as long as their entry. saveHandlesState feeds a
 * new LookCamNavigationState that rebuilds the stacks, the current tab and the handles. JUnit
 * makes a new instance per test, so each test starts from a fresh navigator.
 */
package com.pelvivio.look_cam.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The navigator's rules, driven the way the host and the route entries drive it. */
@RunWith(RobolectricTestRunner::class)
class LookCamNavigatorTest {

    /**
     * Built on a fresh state in which tabs already hold their root, which is why the Device stack
     * counts one entry without any navigate call.
     */
    private val navigator = LookCamNavigator(LookCamNavigationState())

    /**
     * getValue throws if the tab has no stack, so a missing tab fails the test instead of reading
     * as empty.
     */
    private fun stack(tab: LookCamTopLevelTab) = navigator.state.backStacks.getValue(tab)

    @Test
    fun routeGoesOntoItsOwnTabsStack() {
        navigator.navigate(LanguageRoute)

        assertEquals(LookCamTopLevelTab.More, navigator.currentTopLevelTab)
        assertEquals(LanguageRoute, navigator.currentRoute)
        // Compared by class, so the root's own field values play no part; the root stays under the
        // pushed route.
        assertEquals(listOf(MoreHomeRoute::class, LanguageRoute::class), stack(LookCamTopLevelTab.More).map { it::class })
        assertEquals(1, stack(LookCamTopLevelTab.Device).size)
    }

    @Test
    fun backPopsThenReturnsToStartTabThenReportsFalse() {
        val settings = DeviceSettingsRoute(deviceId = "cam1")
        navigator.navigate(settings)
        // A value written to the entry's handle, so the pop below can show that the handle is
        // dropped rather than kept.
        navigator.state.entryHandle(settings)["draft"] = "x"
        // A view model held in the settings entry's own store; the factory always builds a
        // ClearRecorder, so its flag shows when that store is cleared.
        val viewModel = ViewModelProvider.create(
            navigator.state.routeViewModelStore(settings),
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = ClearRecorder() as T
            },
        )[ClearRecorder::class]
        // Switching tabs pushes nothing, so Message stays on its root and the Device stack keeps
        // settings on top.
        navigator.selectTopLevel(LookCamTopLevelTab.Message)

        // Message sits on its root: back leaves it for the start tab, whose stack is kept.
        assertTrue(navigator.goBack())
        assertEquals(LookCamNavigationState.START_TAB, navigator.currentTopLevelTab)
        assertEquals(settings, navigator.currentRoute)

        // Popping drops the entry's handle and clears its view models.
        assertTrue(navigator.goBack())
        assertTrue(navigator.currentRoute is DeviceHomeRoute)
        assertTrue(viewModel.cleared)
        // After the pop, entryHandle hands back a handle without the draft, so the old value is
        // not restored.
        assertNull(navigator.state.entryHandle(settings).get<String>("draft"))

        // On the start tab's root with nothing left to pop, goBack reports false.
        assertFalse(navigator.goBack())
    }

    @Test
    fun openingTabRootReplacesTheStack() {
        navigator.navigate(AboutRoute)
        navigator.navigate(PhotosLegacyRoute)
        val root = PhotosHomeRoute(deviceId = "cam1", openVideo = true)

        // Opening a tab root drops everything else on that tab, so the root with its arguments
        // becomes the whole stack even though the legacy route had been pushed.
        navigator.navigate(root)

        assertEquals(listOf<LookCamRoute>(root), stack(LookCamTopLevelTab.Photos).toList())
        assertEquals(LookCamTopLevelTab.Photos, navigator.currentTopLevelTab)

        // replaceExisting trims only the chosen tab; replaceAllHistory trims every tab.
        navigator.navigate(PhotosLegacyRoute)
        navigator.selectTopLevel(LookCamTopLevelTab.More, replaceExisting = true)
        assertEquals(1, stack(LookCamTopLevelTab.More).size)
        assertEquals(2, stack(LookCamTopLevelTab.Photos).size)
        navigator.selectTopLevel(LookCamTopLevelTab.More, replaceAllHistory = true)
        // replaceAllHistory brings every tab, Photos included, back to a single entry.
        assertTrue(navigator.state.backStacks.values.all { it.size == 1 })
    }

    @Test
    fun handlesAndStacksSurviveSaveAndRestore() {
        val web = WebViewRoute(topLevelTab = LookCamTopLevelTab.More, titleText = "FAQ", url = "https://faq.example/")
        navigator.navigate(web)
        navigator.navigate(LogViewerRoute(logSource = "app", logFileName = "a.log"))
        navigator.state.entryHandle(web)["web_view_state"] = "scrolled"
        // A per-tab handle, separate from the entry handles, which must also come through the
        // restore.
        navigator.graphHandle(LookCamTopLevelTab.Message)[NavArgs.MESSAGE_PUSH_DEVICE_ID] = "cam1"

        // Rebuilt from nothing but what saveHandlesState returned.
        val restored = LookCamNavigator(LookCamNavigationState(navigator.saveHandlesState()))

        assertEquals(LookCamTopLevelTab.More, restored.currentTopLevelTab)
        // Stacks are compared by equality, so the restored routes must equal the saved ones.
        assertEquals(stack(LookCamTopLevelTab.More).toList(), restored.state.backStacks.getValue(LookCamTopLevelTab.More).toList())
        assertEquals(stack(LookCamTopLevelTab.Device).toList(), restored.state.backStacks.getValue(LookCamTopLevelTab.Device).toList())
        // previousEntryHandle gives the handle of the entry under the given route; the current
        // route is the log viewer, so this reads the web entry's handle.
        assertEquals("scrolled", restored.state.previousEntryHandle(restored.currentRoute)?.get<String>("web_view_state"))
        assertEquals("cam1", restored.graphHandle(LookCamTopLevelTab.Message).get<String>(NavArgs.MESSAGE_PUSH_DEVICE_ID))
    }

    /**
     * Flags onCleared so the test can see when the entry's store is cleared.
     */
    class ClearRecorder : ViewModel() {
        var cleared = false

        override fun onCleared() {
            cleared = true
        }
    }
}
