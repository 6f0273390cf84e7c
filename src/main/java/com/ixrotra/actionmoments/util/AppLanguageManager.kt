package com.ixrotra.actionmoments.util

import android.content.Context
import android.content.res.Configuration
import com.ixrotra.actionmoments.BuildConfig
import java.util.Locale

/**
 * The app's display language. Builds without the language toggle always use the flavor's
 * default language; with the toggle, the choice stored in preferences wins, and no stored choice
 * means the system locale is followed.
 */
object AppLanguageManager {
    private const val PREFS_NAME = "app_language"
    private const val KEY_LANGUAGE_TAG = "language_tag"

    data class LanguageChoice(val tag: String, val locale: Locale)

    fun current(context: Context): LanguageChoice? {
        val tag = if (BuildConfig.ENABLE_LANGUAGE_TOGGLE) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE_TAG, null)
        } else {
            BuildConfig.DEFAULT_APP_LANGUAGE_TAG
        }
        if (tag.isNullOrBlank()) {
            return null
        }
        return LanguageChoice(tag, Locale.forLanguageTag(tag))
    }

    fun wrap(base: Context): Context {
        val choice = current(base) ?: return base
        Locale.setDefault(choice.locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(choice.locale)
        config.setLayoutDirection(choice.locale)
        return base.createConfigurationContext(config)
    }
}
