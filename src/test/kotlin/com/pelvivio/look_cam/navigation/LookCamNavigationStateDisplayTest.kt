/*
 * Checks that LookCamNavigator and LookCamNavigationState keep a back stack entry's
 * rememberSaveable state through NavDisplay. A small entryProvider maps three routes to texts, one
 * of them a tap counter. The test taps the counter, switches to the More tab and back, and expects
 * the count to be kept. It then pops and pushes the same route again and expects the count to be
 * reset.
 */
package com.pelvivio.look_cam.navigation

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay
import androidx.test.core.app.ApplicationProvider
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A tab's screens keep their saved state while another tab shows, and lose it once popped. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LookCamNavigationStateDisplayTest {

    /** runComposeUiTest hosts its content in a ComponentActivity that the app's manifest doesn't declare. */
    @Before
    fun registerHostActivity() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }

    @Test
    fun screenStateSurvivesTabSwitchButNotPop() = runComposeUiTest {
        val navigator = LookCamNavigator(LookCamNavigationState())
        setContent {
            val destinations = entryProvider {
                entry<DeviceHomeRoute> { Text("device home") }
                entry<DeviceSettingsRoute> { route ->
                    var taps by rememberSaveable { mutableIntStateOf(0) }
                    Text("${route.deviceId} taps $taps", Modifier.clickable { taps++ })
                }
                entry<MoreHomeRoute> { Text("more home") }
            }
            // toDecoratedEntries builds the displayed entries from the navigator's state, so calls
            // on the navigator change what NavDisplay shows.
            NavDisplay(entries = navigator.state.toDecoratedEntries(destinations), onBack = { navigator.goBack() })
        }
        val settings = DeviceSettingsRoute(deviceId = "cam1")
        navigator.navigate(settings)
        onNodeWithText("cam1 taps 0").performClick()

        // Switching tabs hides the settings entry without popping it, so its saved count must come
        // back.
        navigator.selectTopLevel(LookCamTopLevelTab.More)
        onNodeWithText("more home").assertExists()
        navigator.selectTopLevel(LookCamTopLevelTab.Device)
        onNodeWithText("cam1 taps 1").assertExists()

        // The same entry pushed again after a pop starts afresh.
        navigator.goBack()
        onNodeWithText("device home").assertExists()
        // The same route value is pushed again but gets fresh saved state, so the count reads 0.
        navigator.navigate(settings)
        onNodeWithText("cam1 taps 0").assertExists()
    }
}
