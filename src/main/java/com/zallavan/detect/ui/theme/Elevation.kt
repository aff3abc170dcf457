/*
 * Two elevation steps, 1 dp and 3 dp, small to medium.
 */
package com.zallavan.detect.ui.theme

import androidx.compose.ui.unit.dp

object Elevation { val sm = 1.dp; val md = 3.dp }
