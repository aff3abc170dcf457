package com.zallavan.detect

import com.zallavan.detect.update.UpdateInstaller

// Whether the installer is allowed to install updates.
private class InstallPermissionCheck(private val installer: UpdateInstaller) : () -> Boolean {
    /**
     * Asks the installer on every invoke; the answer is never cached here.
     */
    override fun invoke() = installer.allowed()
}
