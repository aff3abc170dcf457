/*
 * Passes the offset unchanged to the session's focusAt, with no coordinate conversion here.
 */
package com.zallavan.detect

import androidx.compose.ui.geometry.Offset

import com.zallavan.detect.ui.camera.CameraSession

fun focusAt(session: CameraSession, offset: Offset) {
    session.focusAt(offset)
}
