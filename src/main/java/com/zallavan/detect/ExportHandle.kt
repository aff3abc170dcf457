/*
 * Builds the save and share callbacks for one reviewed photo inside a composable and returns them
 * in an ExportHandle with a status message. Both callbacks first draw the detection boxes over the
 * photo in the theme's primary colour, then pass the bitmap to ImageExport. When saving needs the
 * write permission, the boxes are held in pendingSave, the permission request is launched, and
 * saving continues in the launcher's result callback. The message is keyed to the photo, so
 * showing a different photo clears it.
 */
package com.zallavan.detect

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.zallavan.detect.data.image.ExportOutcome
import com.zallavan.detect.data.image.ImageExport
import com.zallavan.detect.data.image.ResultRenderer
import com.zallavan.detect.detection.DetectionBox
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.ui.review.ReviewPhoto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The save/share controller for a batch of detections. */
class ExportHandle(
    val onSave: (List<DetectionBox>) -> Unit,
    val onShare: (List<DetectionBox>) -> Unit,
    val message: String?,
)

/**
 * Renders a photo with its detection boxes and saves it to the gallery or
 * shares it. Saving asks for the write permission first when ImageExport
 * requires it; sharing hands the rendered image to a share intent.
 * Decoding and rendering run on Dispatchers.Default, never the main thread.
 */
@Composable
internal fun rememberExport(photo: ReviewPhoto, shape: Shape): ExportHandle {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    val export = remember(context) { ImageExport(context) }
    val renderer = remember { ResultRenderer() }
    val accent = MaterialTheme.colorScheme.primary.toArgb()
    /**
     * Keyed on photo.key, so a new photo starts with no message; the callbacks below set it to
     * saved, failed or denied.
     */
    var message by remember(photo.key) { mutableStateOf<String?>(null) }
    /**
     * These are resolved during composition because stringResource is composable and cannot be
     * called from the coroutines that set the message.
     */
    val saved = stringResource(R.string.export_saved)
    val failed = stringResource(R.string.export_failed)
    val denied = stringResource(R.string.export_denied)
    // Boxes waiting for the permission result before saving
    val pendingSave = remember {
        mutableStateOf<List<DetectionBox>?>(null)
    }

    /**
     * Returns null when decoding yields no bitmap or when decoding or rendering throws an
     * exception or runs out of memory; every caller turns null into the failed message.
     */
    suspend fun renderPhoto(boxes: List<DetectionBox>): Bitmap? =
            withContext(Dispatchers.Default) {
        try {
            val source = when (photo) {
                is ReviewPhoto.Local ->
                    BitmapFactory.decodeByteArray(
                        photo.bytes,
                        0,
                        photo.bytes.size
                    )
                is ReviewPhoto.Stored ->
                    BitmapFactory.decodeFile(photo.file.path)
            } ?: return@withContext null
            renderer.render(source, boxes, shape, accent)
        } catch (cancelled: CancellationException) {
            // Rethrown so that leaving composition, which cancels this scope, stops the job rather
            // than being caught below as an ordinary failure.
            throw cancelled
        } catch (failure: Exception) {
            null
        } catch (oom: OutOfMemoryError) {
            null
        }
    }

    val permission =
            rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val boxes = pendingSave.value
        // Cleared before acting, so a later permission result cannot save these boxes a second
        // time.
        pendingSave.value = null
        if (granted && boxes != null) {
            scope.launch {
                val bitmap = renderPhoto(boxes)
                message =
                    if (bitmap == null) failed
                    else if (export.saveToGallery(bitmap) ==
                            ExportOutcome.Saved
                    ) saved else failed
            }
        } else {
            // Reached when the permission is refused, and also when it is granted but no boxes
            // were pending; both cases show denied.
            message = denied
        }
    }

    /**
     * Only an ExportOutcome.Saved result shows saved; a null bitmap or any other outcome shows
     * failed.
     */
    val onSave: (List<DetectionBox>) -> Unit = { boxes ->
        if (!ImageExport.needsPermission()) {
            scope.launch {
                val bitmap = renderPhoto(boxes)
                message =
                    if (bitmap == null) failed
                    else if (export.saveToGallery(bitmap) ==
                            ExportOutcome.Saved
                    ) saved else failed
            }
        } else {
            pendingSave.value = boxes
            permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    val onShare: (List<DetectionBox>) -> Unit = { boxes ->
        scope.launch {
            val bitmap = renderPhoto(boxes)
            // forSharing is called only when rendering produced a bitmap; a null bitmap or an
            // outcome other than Shareable shows failed instead of opening the share sheet.
            val outcome = bitmap?.let { export.forSharing(it) }
            if (outcome is ExportOutcome.Shareable) {
                context.startActivity(export.shareIntent(outcome.uri))
            } else {
                message = failed
            }
        }
    }

    /**
     * The message is read at this composition; when it changes, the composable recomposes and
     * returns a new handle with the new text.
     */
    return ExportHandle(
        onSave = onSave,
        onShare = onShare,
        message = message
    )
}
