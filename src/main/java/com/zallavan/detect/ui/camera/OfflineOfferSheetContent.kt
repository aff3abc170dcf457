package com.zallavan.detect.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zallavan.detect.R

// Label of the offline-offer sheet's "not now" text button.
internal val notNowTextContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.offline_not_now))
}
