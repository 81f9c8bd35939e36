/*
 * A single serializable route object under the More tab whose entryToken is always the constant
 * "language".
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data object LanguageRoute : LookCamRoute {
    override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.More
    override val entryToken: String = "language"
}
