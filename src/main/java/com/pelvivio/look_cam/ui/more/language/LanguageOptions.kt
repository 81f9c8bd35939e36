/*
 * Holds the ordered list of selectable app languages and reads and writes the app-level locale
 * through AppCompatDelegate. currentTag takes the first application locale and passes it through
 * normalizeTag. currentDisplayName matches that result against each option's normalized tag to
 * pick a label. apply writes a chosen tag back.
 */
package com.pelvivio.look_cam.ui.more.language

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.pelvivio.look_cam.R

/**
 * Central source of truth for the in-app language list.
 */
object LanguageOptions {

    /**
     * An empty tag means no app-level override, and apply turns it into an empty locale list.
     */
    const val FOLLOW_SYSTEM_TAG: String = ""

    /** Ordered list of selectable languages. */
    val all: List<LanguageOption> = listOf(
        LanguageOption(FOLLOW_SYSTEM_TAG, R.string.language_follow_system),
        LanguageOption("zh-CN", R.string.language_name_zh_hans),
        LanguageOption("zh-HK", R.string.language_name_zh_hant_hk),
        LanguageOption("zh-TW", R.string.language_name_zh_hant_tw),
        LanguageOption("en", R.string.language_name_en),
        LanguageOption("de", R.string.language_name_de),
        LanguageOption("es", R.string.language_name_es),
        LanguageOption("fr", R.string.language_name_fr),
        LanguageOption("it", R.string.language_name_it),
        LanguageOption("ja", R.string.language_name_ja),
        LanguageOption("ru", R.string.language_name_ru),
        LanguageOption("th", R.string.language_name_th),
    )

    /**
     * Returns the language tag currently in effect for the application.
     */
    fun currentTag(): String = normalizeTag(
        AppCompatDelegate.getApplicationLocales().toLanguageTags().split(',').firstOrNull().orEmpty(),
    )

    /**
     * Resolves a human-readable display name for the current selection.
     */
    fun currentDisplayName(context: Context): String {
        val tag = currentTag()
        // Both sides are normalized, so a stored "zh-Hans" matches the "zh-CN" option. With no
        // locale set the tag is "", which matches the follow-system entry. Any tag that matches
        // nothing also falls back to that first entry.
        val option = all.firstOrNull { normalizeTag(it.tag) == tag } ?: all.first()
        return context.getString(option.labelRes)
    }

    /**
     * Applies [tag] as the active app-level locale.
     */
    fun apply(tag: String) {
        val locales = if (tag.isBlank()) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(tag)
        }
        AppCompatDelegate.setApplicationLocales(locales)
    }

    /**
     * Folds region and script spellings of Chinese together: "zh-CN" and "zh-Hans" both give
     * "zh-hans". Every other tag is only lowercased.
     */
    fun normalizeTag(tag: String): String = when (tag.lowercase()) {
        "zh-cn", "zh-hans" -> "zh-hans"
        "zh-hk", "zh-hant-hk" -> "zh-hant-hk"
        "zh-tw", "zh-hant-tw" -> "zh-hant-tw"
        else -> tag.lowercase()
    }
}
