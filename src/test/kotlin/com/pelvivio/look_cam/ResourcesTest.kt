package com.pelvivio.look_cam

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The resource apk that aapt makes carries the app's strings and the libraries' own. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appAndLibraryStringsResolve() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("LookCam", context.getString(R.string.app_name))
        assertEquals("Bottom Sheet", context.getString(androidx.compose.material3.R.string.m3c_bottom_sheet_pane_title))
    }
}
