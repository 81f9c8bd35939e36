/*
 * Returns a localized validation message when DeviceAccessPasswordPolicy rejects the entered
 * destroy password, or null when the input passes; callers invoke an instance directly like a
 * function.
 */
package com.pelvivio.look_cam.ui.device.settings

import android.content.res.Resources
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.spec.ValidationMessage
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.repository.device.DeviceAccessPasswordPolicy

internal class DestroyPasswordValidator(private val resources: Resources) {
    suspend operator fun invoke(value: String): ValidationMessage? {
        if (!DeviceAccessPasswordPolicy.isValidInput(value)) {
            // The text is read from resources on each call, so it follows the current
            // configuration's locale.
            return ValidationMessage(resources.getString(R.string.device_add_pwd_invalid).asUiText())
        }
        return null
    }
}
