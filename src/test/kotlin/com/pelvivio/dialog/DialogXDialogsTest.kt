package com.pelvivio.dialog

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.dialog.api.DialogStyle
import com.pelvivio.dialog.api.DialogTheme
import com.pelvivio.dialog.api.DialogUiConfig
import com.pelvivio.dialog.api.Dialogs
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.input
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.result.InputResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.dialog.api.spec.WaitSpec
import com.pelvivio.dialog.dialogx.DialogXDialogsFactory
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The DialogX dialogs on a live activity: shown, answered by their own views, results returned. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class DialogXDialogsTest {
    private lateinit var dialogs: Dialogs
    private lateinit var activity: AppCompatActivity
    private val scope = CoroutineScope(Dispatchers.Main.immediate)

    @Before
    fun setUp() {
        val config = DialogUiConfig(DialogStyle.Ios, DialogTheme.Light, true, true, true, true, true)
        dialogs = DialogXDialogsFactory.create(ApplicationProvider.getApplicationContext<Application>(), config)
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        activity = controller.setup().get()
    }

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun alertReturnsTheButtonPressed() {
        val answer = scope.async {
            dialogs.alert(
                AlertSpec {
                    title = "Delete video".asUiText()
                    message = "It cannot be restored.".asUiText()
                    confirm("delete", "Delete")
                    cancel("cancel", "Keep")
                },
            )
        }
        idle()
        assertNotNull(find<TextView> { it.text.toString() == "It cannot be restored." })
        click("Delete")
        assertEquals(AlertResult.Confirmed, answer.getCompleted())
        assertNull(find<TextView> { it.text.toString() == "It cannot be restored." })
    }

    @Test
    fun actionSheetReturnsThePickedItem() {
        val answer = scope.async {
            dialogs.actionSheet(
                ActionSheetSpec {
                    title = "Pick a camera".asUiText()
                    selectedIndex = 0
                    cancelLabel = "Cancel".asUiText()
                    item("cam-a", "Camera A")
                    item("cam-b", "Camera B")
                },
            )
        }
        idle()
        // A tap on the list: DialogX takes item clicks only after a touch down on its sheet.
        val list = checkNotNull(find<ListView> { true })
        list.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        list.performItemClick(list.getChildAt(1), 1, 1L)
        idle()
        assertEquals(ActionSheetResult.ItemSelected(1, "cam-b"), answer.getCompleted())
    }

    @Test
    fun inputStaysOpenUntilItsValidatorAcceptsTheText() {
        val rejections = mutableListOf<ValidationMessage>()
        val answer = scope.async {
            dialogs.input(
                InputSpec {
                    title = "IMEI".asUiText()
                    field {
                        initialValue = " "
                        validator = { if (it.isBlank()) ValidationMessage("Enter the IMEI".asUiText()) else null }
                    }
                    confirm("save", "Save")
                    cancel("cancel", "Cancel")
                },
            ) { rejections += it }
        }
        idle()
        click("Save")
        assertEquals(listOf(ValidationMessage("Enter the IMEI".asUiText())), rejections)
        assertFalse(answer.isCompleted)

        checkNotNull(find<EditText> { true }).setText("86123")
        click("Save")
        assertEquals(InputResult.Confirmed("86123"), answer.getCompleted())
        assertEquals(1, rejections.size)
    }

    @Test
    fun waitDialogShowsItsActionAndClosesByItsHandle() {
        var actionClicks = 0
        val handle = dialogs.showWait(
            WaitSpec(
                message = "Connecting".asUiText(),
                action = WaitSpec.Action("Return".asUiText()) { actionClicks++ },
            ),
        )
        idle()
        assertTrue(handle.isShowing)
        assertNotNull(find<TextView> { it.text.toString() == "Connecting" && it.visibility == View.VISIBLE })
        click("Return")
        assertEquals(1, actionClicks)

        handle.dismiss()
        idle()
        assertFalse(handle.isShowing)
        assertNull(find<TextView> { it.text.toString() == "Connecting" })
    }

    @Test
    fun backIsTakenByAnOpenDialogOnly() {
        val back = DialogXDialogsFactory.createBackDispatcher()
        val answer = scope.async {
            dialogs.alert(AlertSpec { message = "Leave?".asUiText(); confirm("ok", "OK") })
        }
        idle()
        assertTrue(back.dispatchBack(activity))
        idle()
        assertEquals(AlertResult.Dismissed, answer.getCompleted())
        assertFalse(back.dispatchBack(activity))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun click(text: String) {
        checkNotNull(find<TextView> { it.text.toString() == text && it.isShown }) { "no view shows '$text'" }.performClick()
        idle()
    }

    private inline fun <reified V : View> find(crossinline match: (V) -> Boolean): V? =
        views(activity.window.decorView).firstOrNull { it is V && match(it) } as V?

    private fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }
}
