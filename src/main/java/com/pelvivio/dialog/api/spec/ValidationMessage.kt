package com.pelvivio.dialog.api.spec

import com.pelvivio.dialog.api.UiText

/** Why an input field rejected its text. */
data class ValidationMessage(val text: UiText)
