/*
 * Pairs a locale tag with the string resource that labels it.
 */
package com.pelvivio.look_cam.ui.more.language

data class LanguageOption(val tag: String, val labelRes: Int)
