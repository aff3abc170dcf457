package com.zallavan.detect.ui.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zallavan.detect.R

// Label content for the "more" primary button in the history sheet.
@Composable
internal fun loadMoreLabel(): @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.history_more)) }
