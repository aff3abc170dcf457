package com.zallavan.detect.ui.review

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.toSize
import coil3.compose.AsyncImage
import com.zallavan.detect.R
import java.io.File

/**
 * The photo the review screen shows. A live capture arrives as in-memory [Local] bytes; a stored
 * photo is a [Stored] file with its dimensions.
 */
internal sealed interface ReviewPhoto {
    /** Stable identity for the photo: the bytes for a live capture, the file path for a stored one. */
    val key: Any

    /** The freshly captured photo, held in memory. */
    class Local(val bytes: ByteArray) : ReviewPhoto {
        /**
         * A ByteArray compares by identity, so each capture is its own key even if another holds
         * the same bytes.
         */
        override val key: Any get() = bytes
    }

    /** A stored photo, loaded from its file. */
    data class Stored(val file: File, val width: Int, val height: Int) : ReviewPhoto {
        /**
         * Keyed by path alone, so the same file at other dimensions keeps the same key.
         */
        override val key: Any get() = file.path
    }
}

/** Decodes a live capture once; a stored photo is loaded from its file by [ReviewPhotoBox], so there is nothing to decode up front. */
@Composable
internal fun rememberReviewBitmap(photo: ReviewPhoto): ImageBitmap? =
    (photo as? ReviewPhoto.Local)?.let { rememberPhotoBitmap(it.bytes) }

/**
 * The shared pinch/pan photo surface: a [decoded] bitmap for a live capture or a stored file loaded
 * by Coil, the [overlays], zoom/pan [zoom], and a `result_title` content description. It
 * reports the content's true size so clamping keeps the photo inside the window.
 */
@Composable
internal fun ReviewPhotoBox(
    photo: ReviewPhoto,
    zoom: StageZoom,
    decoded: ImageBitmap?,
    modifier: Modifier = Modifier,
    overlays: @Composable BoxScope.() -> Unit,
) {
    val description = stringResource(R.string.result_title)
    // Width over height, e.g. 4000 by 3000 gives about 1.33. A live capture with no decoded bitmap
    // yields null, and nothing is drawn.
    val aspectRatio = when (photo) {
        is ReviewPhoto.Stored -> photo.width.toFloat() / photo.height
        is ReviewPhoto.Local -> decoded?.let { it.width.toFloat() / it.height }
    } ?: return
    // onSizeChanged comes before graphicsLayer, so the size reported to zoom is the un-zoomed
    // layout size; the layer's scale and translation do not change layout.
    Box(
        modifier = modifier
            .aspectRatio(aspectRatio)
            .onSizeChanged { zoom.measureContent(it.toSize()) }
            .graphicsLayer {
                scaleX = zoom.zoom
                scaleY = zoom.zoom
                translationX = zoom.pan.x
                translationY = zoom.pan.y
            },
        contentAlignment = Alignment.TopStart,
    ) {
        when (photo) {
            is ReviewPhoto.Local -> if (decoded != null) Image(
                bitmap = decoded,
                contentDescription = description,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            is ReviewPhoto.Stored -> AsyncImage(
                model = photo.file,
                contentDescription = description,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // Drawn after the photo and inside the same layer, so overlays sit on top and zoom and pan
        // with it.
        overlays()
    }
}
