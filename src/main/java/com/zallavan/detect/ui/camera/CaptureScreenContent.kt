package com.zallavan.detect.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.zallavan.detect.R

// Leaf composable contents used by the capture screen: the viewfinder
// placeholder, the gallery/history icons, the about and logout labels, and the
// "open settings" button label.

internal val viewfinderPlaceholderContent: @Composable () -> Unit = { ViewfinderPlaceholder() }

/**
 * A null content description marks the icon as decorative. Screen readers announce nothing for it,
 * so any label must come from its host.
 */
internal val galleryIconContent: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_gallery), contentDescription = null)
}

/**
 * Decorative, like the gallery icon.
 */
internal val historyIconContent: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_history), contentDescription = null)
}

internal val aboutTitleContent: @Composable () -> Unit = {
    Text(stringResource(R.string.about_title))
}

internal val logoutTextContent: @Composable () -> Unit = {
    Text(stringResource(R.string.camera_logout))
}

/**
 * The RowScope receiver matches the content slot type of Material3 buttons.
 */
internal val openSettingsTextContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.camera_open_settings))
}
