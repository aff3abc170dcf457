package com.zallavan.detect.update

import com.zallavan.detect.data.api.AppRelease
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the in-app update flow: check, download, install — plus the
 * dismissed-this-session state and the one-shot "check now" that backs the
 * manual button.
 *
 * Everything is behind function dependencies, including the permission-gated
 * pause before installing.
 */
class Updates(
    private val checker: UpdateChecker,
    private val download: suspend (AppRelease, (Float) -> Unit) -> File?,
    private val allowed: () -> Boolean,
    private val requestPermission: () -> Unit,
    private val install: (File) -> Boolean,
) {
    private val _state = MutableStateFlow<UpdateState?>(null)
    val state: StateFlow<UpdateState?> = _state.asStateFlow()

    private var pending: AppRelease? = null
    private var dismissed: Int? = null

    /**
     * Automatic check. A download in flight is never raced; a dismissed
     * version is not offered again.
     */
    suspend fun check(force: Boolean = false) {
        // Leaves state and pending untouched while a download runs, so a check cannot replace the
        // release being fetched.
        if (_state.value is UpdateState.Downloading) return
        val release = checker.check(force)
        // Kept even for a dismissed version, so dismiss() and start() act on the latest result; a
        // null result clears it.
        pending = release
        _state.value = release
            ?.takeIf { it.versionCode != dismissed }
            ?.let { UpdateState.Available(it.versionName, it.size) }
    }

    /** Dismiss ("Later"): the prompt stays hidden until a different version is found. */
    fun dismiss() {
        // With nothing pending this stores null, so no version stays hidden.
        dismissed = pending?.versionCode
        _state.value = null
    }

    /**
     * The manual "Check for updates" button: clears any dismissal and forces
     * a check. `true` means an update prompt is now on screen.
     */
    suspend fun checkNow(): Boolean {
        // Cleared first so the forced check can offer a dismissed version again.
        dismissed = null
        check(force = true)
        return _state.value != null
    }

    /** Downloads the pending release, reporting progress, then installs it if allowed. */
    suspend fun start() {
        val release = pending ?: return
        if (_state.value is UpdateState.Downloading) return
        _state.value = UpdateState.Downloading(0f)
        val apk = download(release) { _state.value = UpdateState.Downloading(it) }
        if (apk == null) {
            _state.value = UpdateState.Failed
            return
        }
        if (!allowed()) {
            // The downloaded file is not kept: start() must run again after permission is granted,
            // and downloads again.
            _state.value = UpdateState.NeedsPermission
            requestPermission()
            return
        }
        _state.value = if (install(apk)) {
            UpdateState.Available(release.versionName, release.size)
        } else {
            UpdateState.Failed
        }
    }
}
