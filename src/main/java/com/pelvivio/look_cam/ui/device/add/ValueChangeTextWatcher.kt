/*
 * Adapts a TextWatcher to one callback that gets the field's whole text after each edit and
 * ignores the earlier notifications.
 */
package com.pelvivio.look_cam.ui.device.add

import android.text.Editable
import android.text.TextWatcher

class ValueChangeTextWatcher(
    private val onValueChange: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // A null Editable is passed on as an empty string, so the callback never sees null.
        onValueChange(s?.toString().orEmpty())
    }
}
