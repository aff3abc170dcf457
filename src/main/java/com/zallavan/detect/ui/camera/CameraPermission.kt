package com.zallavan.detect.ui.camera

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Calls [ask] once, when the camera is not [granted]. A refusal is not asked again; the
 * no-camera panel leads to the settings instead.
 */
@Composable
fun AskForCameraOnce(granted: Boolean, ask: () -> Unit) {
    // Saveable, so a configuration change does not ask a second time.
    var asked by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(granted) {
        if (!granted && !asked) {
            asked = true
            ask()
        }
    }
}

/**
 * Whether the camera permission is held, read again on every resume: after the permission dialog
 * and after a return from the settings.
 */
@Composable
fun rememberCameraPermission(): State<Boolean> {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val granted = remember(context) { mutableStateOf(context.hasCameraPermission()) }
    DisposableEffect(owner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) granted.value = context.hasCameraPermission()
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    return granted
}

private fun Context.hasCameraPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/** Opens this app's page in the system settings, where the camera can be allowed. */
fun Context.openAppSettings() {
    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
}
