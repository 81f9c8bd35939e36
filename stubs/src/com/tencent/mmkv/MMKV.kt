/*
 * Stand-in for MMKV (com.tencent.mmkv.MMKV). The served MMKV needs its native library, which
 * cannot load on the JVM, so each MMKV instance here is one SharedPreferences file
 * ("mmkv_<mmapID>") with MMKV's typed encode/decode calls on top. Values keep MMKV's loose typing:
 * a number written as Int can be read back as Long and the other way round.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

class MMKV private constructor(
    private val prefs: SharedPreferences,
    private val id: String,
) {
    fun mmapID(): String = id

    fun encode(key: String, value: Boolean): Boolean = write { putBoolean(key, value) }

    fun encode(key: String, value: Int): Boolean = write { putInt(key, value) }

    fun encode(key: String, value: Long): Boolean = write { putLong(key, value) }

    fun encode(key: String, value: Float): Boolean = write { putFloat(key, value) }

    // SharedPreferences has no double, so doubles are kept as their decimal text.
    fun encode(key: String, value: Double): Boolean = write { putString(key, value.toString()) }

    fun encode(key: String, value: String?): Boolean =
        write { if (value == null) remove(key) else putString(key, value) }

    fun encode(key: String, value: Set<String>?): Boolean =
        write { if (value == null) remove(key) else putStringSet(key, value) }

    fun encode(key: String, value: ByteArray?): Boolean =
        write { if (value == null) remove(key) else putString(key, Base64.encodeToString(value, Base64.NO_WRAP)) }

    @JvmOverloads
    fun decodeBool(key: String, defaultValue: Boolean = false): Boolean =
        when (val value = prefs.all[key]) {
            is Boolean -> value
            is Number -> value.toLong() != 0L
            else -> defaultValue
        }

    @JvmOverloads
    fun decodeInt(key: String, defaultValue: Int = 0): Int = number(key)?.toInt() ?: defaultValue

    @JvmOverloads
    fun decodeLong(key: String, defaultValue: Long = 0L): Long = number(key)?.toLong() ?: defaultValue

    @JvmOverloads
    fun decodeFloat(key: String, defaultValue: Float = 0f): Float = number(key)?.toFloat() ?: defaultValue

    @JvmOverloads
    fun decodeDouble(key: String, defaultValue: Double = 0.0): Double = number(key)?.toDouble() ?: defaultValue

    @JvmOverloads
    fun decodeString(key: String, defaultValue: String? = null): String? =
        prefs.all[key] as? String ?: defaultValue

    @JvmOverloads
    fun decodeStringSet(key: String, defaultValue: Set<String>? = null): Set<String>? =
        @Suppress("UNCHECKED_CAST")
        (prefs.all[key] as? Set<String>)?.toSet() ?: defaultValue

    @JvmOverloads
    fun decodeBytes(key: String, defaultValue: ByteArray? = null): ByteArray? =
        (prefs.all[key] as? String)?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }
            ?: defaultValue

    fun containsKey(key: String): Boolean = prefs.contains(key)

    fun removeValueForKey(key: String) {
        write { remove(key) }
    }

    fun removeValuesForKeys(keys: Array<String>) {
        write { keys.forEach(::remove) }
    }

    fun allKeys(): Array<String>? = prefs.all.keys.toTypedArray().takeIf { it.isNotEmpty() }

    fun count(): Long = prefs.all.size.toLong()

    fun clearAll() {
        write { clear() }
    }

    private fun number(key: String): Number? = when (val value = prefs.all[key]) {
        is Number -> value
        is String -> value.toDoubleOrNull()
        is Boolean -> if (value) 1 else 0
        else -> null
    }

    // MMKV writes are visible at once; apply() updates the in-memory map before returning.
    private inline fun write(block: SharedPreferences.Editor.() -> Unit): Boolean {
        prefs.edit().apply(block).apply()
        return true
    }

    companion object {
        const val SINGLE_PROCESS_MODE = 1
        const val MULTI_PROCESS_MODE = 2

        private const val DEFAULT_ID = "mmkv.default"

        @Volatile
        private var appContext: Context? = null

        /** Returns the root directory, like MMKV does; here the shared_prefs folder. */
        @JvmStatic
        fun initialize(context: Context): String {
            val app = context.applicationContext ?: context
            appContext = app
            return app.dataDir.resolve("shared_prefs").absolutePath
        }

        @JvmStatic
        fun defaultMMKV(): MMKV = mmkvWithID(DEFAULT_ID)

        @JvmStatic
        @JvmOverloads
        fun mmkvWithID(mmapID: String, mode: Int = SINGLE_PROCESS_MODE): MMKV {
            val context = checkNotNull(appContext) { "You should Call MMKV.initialize() first." }
            return MMKV(context.getSharedPreferences("mmkv_$mmapID", Context.MODE_PRIVATE), mmapID)
        }
    }
}
