package com.zallavan.detect.update

import com.zallavan.detect.data.api.AppRelease
import com.zallavan.detect.diagnostics.Diagnostics
import com.zallavan.detect.diagnostics.FaultKind
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Pulls an update APK to disk through the injected [download], verifying its size and
 * SHA-256 before handing it over. [download] gets the offset to resume from and a
 * writer for each received chunk, and reports whether the transfer completed.
 */
class UpdateDownloader(
    private val dir: File,
    private val download: suspend (from: Long, write: suspend (ByteArray) -> Unit) -> Boolean,
) {
    /**
     * The verified APK, or null if it could not be obtained or does not match what
     * [release] promises. [onProgress] reports fraction complete in 0f..1f.
     */
    suspend fun fetch(release: AppRelease, onProgress: (Float) -> Unit): File? {
        val target = File(dir, "stackcount-${release.versionCode}.apk")
        // A file already verified from an earlier fetch is reused without downloading.
        if (target.isFile &&
            target.length() == release.size &&
            target.sha256() == release.sha256
        ) {
            onProgress(1f)
            return target
        }

        val partial = File(dir, "stackcount-${release.versionCode}.part")
        return try {
            dir.mkdirs()
            // A partial longer than the release cannot be a prefix of it, so it is dropped and the
            // download starts from zero.
            if (partial.length() > release.size) partial.delete()
            // Resume offset: with 3 of 10 MB on disk, the download starts at 3 MB and progress at
            // 0.3.
            var written = partial.length()
            onProgress(written.fraction(release.size))

            val ok = download(written) { chunk ->
                partial.appendBytes(chunk)
                written += chunk.size
                onProgress(written.fraction(release.size))
            }
            // The partial file is kept, so the next fetch resumes from it.
            if (!ok || partial.length() != release.size) return null

            // A wrong hash deletes the partial, so the next attempt starts from zero.
            if (partial.sha256() != release.sha256) {
                partial.delete()
                Diagnostics.fault(FaultKind.UPDATE, "сумма скачанного не сошлась")
                return null
            }
            // Any file under this name failed the check above; it is removed before the rename,
            // and a failed rename yields null.
            target.delete()
            partial.renameTo(target).takeIf { it }?.let { target }
        } catch (e: IOException) {
            Diagnostics.fault(FaultKind.UPDATE, "не удалось записать обновление")
            null
        }
    }

    private fun Long.fraction(total: Long): Float =
        if (total <= 0) 0f else (toFloat() / total.toFloat()).coerceIn(0f, 1f)

    private fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
