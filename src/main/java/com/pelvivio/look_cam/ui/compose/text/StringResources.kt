package com.pelvivio.look_cam.ui.compose.text

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.pelvivio.look_cam.common.ui.UiText

/** The text in the current composition's language. */
@Composable
fun UiText.asStringResource(): String = asString(LocalContext.current)

@Composable
fun UiText?.asStringResourceOrEmpty(): String = this?.asStringResource().orEmpty()
