/*
 * Reads a photo's bytes from a content URI and passes them through JpegDownscaler, both on the IO
 * dispatcher; prepare applies the same downscale to bytes already in memory.
 */
package com.zallavan.detect.data.image

import android.content.ContentResolver
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhotoLoader(
    private val contentResolver: ContentResolver,
    private val downscaler: JpegDownscaler,
) {
    suspend fun load(uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
        val bytes = try {
            contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        bytes?.let(downscaler::downscale)
    }

    suspend fun prepare(photo: ByteArray): ByteArray = withContext(Dispatchers.IO) {
        downscaler.downscale(photo)
    }
}
