/*
 * Adapts UpdateInstaller.install into a function from a release file to its Boolean result.
 */
package com.zallavan.detect

import com.zallavan.detect.update.UpdateInstaller
import java.io.File

// Installs a downloaded release file.
private class ReleaseInstaller(private val installer: UpdateInstaller) : (File) -> Boolean {
    override fun invoke(file: File) = installer.install(file)
}
