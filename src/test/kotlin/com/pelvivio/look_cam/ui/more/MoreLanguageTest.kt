/*
 * Drives the More screen and the language picker through a host activity that swaps between them
 * on a saveable flag, then checks that a choice relabels the More tab. Each choice calls
 * LanguageOptions.apply and returns to More. systemAppliesAppLanguage then copies the app locales
 * into Robolectric's qualifiers and recreates the activity, so the strings are read again under
 * the new locale. The assertions only see German after that recreate, so the helper must run
 * between the tap and the checks.
 */
package com.pelvivio.look_cam.ui.more

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.ui.more.language.LanguageOptions
import com.pelvivio.look_cam.ui.more.language.LanguageRouteEntry
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The language screen changes the More tab's text. Until the UI joins MainActivity, a small
 * activity stands in for its host: the More screen, the language screen over it, and the host's
 * answer to a choice (back to More, then LanguageOptions.apply).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MoreLanguageTest {

    class MoreHostActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContent {
                // The flag survives the recreate in the saved instance state. Because the choice
                // handler sets it to false before applying the language, the recreated activity
                // comes back on the More screen, not on the picker.
                var showLanguage by rememberSaveable { mutableStateOf(false) }
                if (showLanguage) {
                    LanguageRouteEntry(
                        onNavigateUp = { showLanguage = false },
                        onLanguageSelected = { tag ->
                            showLanguage = false
                            LanguageOptions.apply(tag)
                        },
                    )
                } else {
                    // languageLabel is read from LanguageOptions when this branch composes, so
                    // after the recreate the language row shows the chosen name, such as Deutsch.
                    MoreScreen(
                        state = MoreUiState(), onAboutClick = {}, onLanguageClick = { showLanguage = true },
                        onVersionRowLongClick = {}, onTutorialClick = {}, onFaqClick = {}, onPrivacyClick = {},
                        onReviewClick = {}, onFeedbackClick = {}, onAppLogsClick = {}, onPushDiagnosticsClick = {},
                        onCloudPromoClick = {}, onPromoAdBind = {}, onPromoAdResume = {}, onPromoAdPause = {},
                        onPromoAdDispose = {}, languageLabel = LanguageOptions.currentDisplayName(this),
                    )
                }
            }
        }
    }

    @Before
    fun registerHostActivity() {
        // The nested host activity is added to Robolectric's package manager so the test runner
        // can resolve and launch it.
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, MoreHostActivity::class.java))
    }

    /**
     * What Android 13+ does after setApplicationLocales: the app's configuration takes the chosen
     * locales (none: the system's, English here) and its activities are recreated.
     */
    private fun AndroidComposeUiTest<MoreHostActivity>.systemAppliesAppLanguage() {
        // The tags are turned into resource qualifier form. A tag such as de-DE becomes de-rDE,
        // and a bare de passes through unchanged.
        val tags = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        RuntimeEnvironment.setQualifiers(if (tags.isEmpty()) "en-rUS" else tags.replace("-", "-r"))
        // recreate has to run on the UI thread. waitForIdle then lets the new activity compose
        // before anything is asserted.
        runOnUiThread { activity!!.recreate() }
        waitForIdle()
    }

    @Test
    fun deutschShowsTheMoreTabInGermanAndFollowingTheSystemBringsEnglishBack() =
        runAndroidComposeUiTest<MoreHostActivity> {
            // The More row labelled Language opens the picker. Tapping Deutsch closes it and
            // applies that tag.
            onNodeWithText("Language").performClick()
            onNodeWithText("Deutsch").performClick()
            systemAppliesAppLanguage()

            // The tab title, the About row and the language row's label are all checked, so a
            // partial relabel would fail.
            onNodeWithText("Mehr").assertExists()
            onNodeWithText("Über").assertExists()
            onNodeWithText("Deutsch").assertExists()

            // The language row now reads Sprache. Choosing System folgen leaves no app locale, so
            // the next recreate uses en-rUS.
            onNodeWithText("Sprache").performClick()
            onNodeWithText("System folgen").performClick()
            systemAppliesAppLanguage()

            onNodeWithText("More").assertExists()
            onNodeWithText("About").assertExists()
            onNodeWithText("Follow system").assertExists()
        }
}
