package com.zallavan.detect.ui.locale

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import android.view.ContextThemeWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import java.util.Locale

/**
 * Resource locale tied to the user's language override. `null` keeps the ambient locale
 * untouched; a language tag such as `"es"`/`"fr"` pins that language for every string inside
 * [content]. [LocalContext] is provided along with the resources and configuration so that
 * everything resolving through the context sees the override too.
 */
@Composable
fun AppLocale(language: String?, content: @Composable () -> Unit) {
    val base = LocalContext.current
    // Keyed on both inputs, so a new wrapper is built only when the language or host context
    // changes, not on every recomposition.
    val localized = remember(language, base) { localizedFor(base, language) }
    CompositionLocalProvider(
        LocalContext provides localized,
        LocalResources provides localized.resources,
        LocalConfiguration provides localized.resources.configuration,
        content = content,
    )
}

/**
 * Variant of [base] whose resources resolve against the override language, or [base] itself for
 * the system default. A [ContextThemeWrapper] so theme attributes keep resolving as on [base].
 */
private fun localizedFor(base: Context, language: String?): Context {
    language ?: return base
    // Copied from the host configuration, so only the locale differs and everything else stays as
    // on base.
    val config = Configuration(base.resources.configuration)
    config.setLocales(LocaleList(Locale.forLanguageTag(language)))
    // applyOverrideConfiguration has to run before the wrapper's resources are first touched,
    // hence right after construction.
    return ContextThemeWrapper(base, 0).apply { applyOverrideConfiguration(config) }
}
