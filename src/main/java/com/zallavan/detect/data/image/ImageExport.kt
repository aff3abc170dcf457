package com.zallavan.detect.data.image

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves a result into the Pictures/StackCount album and, separately, writes it
 * to the app cache for the share sheet.
 *
 * [saveToGallery] makes a lasting file in the shared album. [forSharing] makes
 * a scratch file only so that [FileProvider] has
 * something to hand out a URI for.
 */
class ImageExport(private val context: Context) {

    /**
     * Writes [bitmap] into Pictures/StackCount through [MediaStore].
     *
     * Below API 29 the caller must hold the storage permission first; see
     * [needsPermission].
     */
    suspend fun saveToGallery(bitmap: Bitmap): ExportOutcome = withContext(Dispatchers.IO) {
        // Any exception thrown while inserting or writing becomes Failed instead of reaching the
        // caller.
        runCatching {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "stackcount_${System.currentTimeMillis()}.png")
                put(MediaStore.Images.Media.MIME_TYPE, PNG)
                // The RELATIVE_PATH column only exists from API 29, so it is only set there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, ALBUM)
                }
            }
            val uri = context.contentResolver
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return@runCatching ExportOutcome.Failed

            // use closes the stream even when compress throws.
            val written = runCatching {
                context.contentResolver.openOutputStream(uri)
                    ?.use { bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, it) }
            }.getOrNull() == true
            // Nothing written: the empty gallery entry is removed again.
            if (!written) {
                context.contentResolver.delete(uri, null, null)
                return@runCatching ExportOutcome.Failed
            }
            ExportOutcome.Saved
        }.getOrDefault(ExportOutcome.Failed)
    }

    /**
     * Writes [bitmap] to the app cache and returns a FileProvider URI naming
     * it, for [shareIntent].
     */
    suspend fun forSharing(bitmap: Bitmap): ExportOutcome = withContext(Dispatchers.IO) {
        runCatching {
            val dir = File(context.cacheDir, SHARE_DIR).apply { mkdirs() }
            // The name carries the current millisecond, so two shares in the same millisecond
            // write to the same file.
            val file = File(dir, "stackcount_${System.currentTimeMillis()}.png")
            if (!FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, it) }) {
                return@runCatching ExportOutcome.Failed
            }
            // The authority must match a FileProvider declared as "<package>.files" whose paths
            // cover cache/shared; otherwise this throws, and the result is Failed.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.files",
                file,
            )
            ExportOutcome.Shareable(uri)
        }.getOrDefault(ExportOutcome.Failed)
    }

    /** The chooser for a [ExportOutcome.Shareable] URI. */
    fun shareIntent(uri: Uri): Intent = Intent.createChooser(
        Intent(Intent.ACTION_SEND).apply {
            type = PNG
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the chosen recipient read the URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        },
        null,
    )

    companion object {
        /** True only below API 29, where the gallery write needs the permission asked for first. */
        fun needsPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

        private const val PNG = "image/png"
        // PNG is lossless, so compress ignores this value.
        private const val PNG_QUALITY = 100
        private val ALBUM = "${Environment.DIRECTORY_PICTURES}/StackCount"
        private const val SHARE_DIR = "shared"
    }
}
