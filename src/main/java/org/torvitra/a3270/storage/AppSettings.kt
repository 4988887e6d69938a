/*
 * Keeps the app-wide preferences in one private SharedPreferences file, with each getter/setter
 * pair sharing a single key. Every read falls back to a built-in default when the key is absent,
 * so all four flags read as true and the graphics mode reads as "BOTH" until a setter stores
 * something else. Setters commit with apply(), which updates the in-memory values at once and
 * writes to disk in the background, so a getter called right after a setter already sees the new
 * value.
 */
package org.torvitra.a3270.storage

import android.content.Context
import android.content.SharedPreferences

object AppSettings {
    private const val PREFS_NAME = "a3270_settings"
    private const val KEY_MASK_HIDDEN_INPUT = "mask_hidden_input"
    private const val KEY_CURSOR_BLINK = "cursor_blink"
    private const val KEY_HAPTIC_FEEDBACK = "haptic_feedback"
    private const val KEY_VERIFY_CERTS = "verify_certs"
    private const val KEY_DEFAULT_GRAPHICS_MODE = "default_graphics_mode"

    /**
     * Looked up on each call rather than cached, so any Context from the same app reaches the same
     * file.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun isMaskHiddenInputEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_MASK_HIDDEN_INPUT, true)
    }

    fun setMaskHiddenInputEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_MASK_HIDDEN_INPUT, enabled).apply()
    }

    fun isCursorBlinkEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_CURSOR_BLINK, true)
    }

    fun setCursorBlinkEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_CURSOR_BLINK, enabled).apply()
    }

    fun isHapticFeedbackEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_HAPTIC_FEEDBACK, true)
    }

    fun setHapticFeedbackEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_HAPTIC_FEEDBACK, enabled).apply()
    }

    fun isVerifyCertsEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_VERIFY_CERTS, true)
    }

    fun setVerifyCertsEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_VERIFY_CERTS, enabled).apply()
    }

    /**
     * The elvis fallback only covers the nullable return type; callers can rely on a non-null
     * string, "BOTH" when nothing was stored.
     */
    fun getDefaultGraphicsMode(context: Context): String {
        return getPrefs(context).getString(KEY_DEFAULT_GRAPHICS_MODE, "BOTH") ?: "BOTH"
    }

    /**
     * The mode is stored as given without checking it against known values, so whatever string is
     * written here is what the getter later returns.
     */
    fun setDefaultGraphicsMode(context: Context, mode: String) {
        getPrefs(context).edit().putString(KEY_DEFAULT_GRAPHICS_MODE, mode).apply()
    }
}
