package com.pelvivio.look_cam.ui.device

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.CustomContentSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/** The answer to the default-password prompt: change it now, and whether to stop asking. */
data class DefaultPasswordPromptDecision(
    val changePassword: Boolean,
    val dontRemindAgain: Boolean,
)

/**
 * Asks whether to change a camera's factory password before its preview opens. The "don't remind
 * me" box counts whichever way the dialog is left.
 */
suspend fun showDefaultPasswordPrompt(
    context: Context,
    resources: Resources,
    scrimColor: Int,
): DefaultPasswordPromptDecision {
    var dontRemindAgain = false
    val result = ServiceLocator.dialogs.alert(
        AlertSpec {
            setTitle(resources.getString(R.string.global_tip).asUiText())
            setMessage(resources.getString(R.string.devlist_action_modifypwd_tip).asUiText())
            maskColor = scrimColor
            confirm("modify", resources.getString(R.string.global_modify))
            cancel("skip", resources.getString(R.string.global_skip))
            setCustomContent(
                CustomContentSpec.ViewContent {
                    ComposeView(context).apply {
                        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
                        setContent {
                            LookCamComposeTheme {
                                var checked by remember { mutableStateOf(false) }
                                DefaultPasswordPromptOptionContent(
                                    checked = checked,
                                    onCheckedChange = {
                                        checked = it
                                        dontRemindAgain = it
                                    },
                                )
                            }
                        }
                    }
                },
            )
        },
    )
    return DefaultPasswordPromptDecision(
        changePassword = result == AlertResult.Confirmed,
        dontRemindAgain = dontRemindAgain,
    )
}

/** The prompt's "don't remind me again" box. */
@Composable
fun DefaultPasswordPromptOptionContent(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(text = stringResource(R.string.device_default_password_dont_remind))
    }
}
