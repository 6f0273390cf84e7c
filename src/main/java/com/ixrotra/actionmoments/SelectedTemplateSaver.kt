package com.ixrotra.actionmoments

import android.content.SharedPreferences
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine

/**
 * 返回把所选模板保存到偏好设置的回调。
 */
internal fun selectedTemplateSaver(
    prefs: SharedPreferences,
): (PreferenceTemplateEngine.Template) -> Unit = { template ->
    prefs.edit().putString(MainActivity.KEY_SELECTED_TEMPLATE, template.name).apply()
}
