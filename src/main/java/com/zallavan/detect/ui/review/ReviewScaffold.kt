package com.zallavan.detect.ui.review

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import com.zallavan.detect.R
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.ui.theme.LocalInk3
import com.zallavan.detect.ui.theme.Radius
import com.zallavan.detect.ui.theme.Shapes
import com.zallavan.detect.ui.theme.fieldLabel
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scaffold + primitive pieces shared by the review screens: the header with
 * the shape eyebrow and a trailing slot, the REGION toggle, the on-stage hint
 * pill, the stage frame + zoom gestures, the hairline and the gradient
 * CONTINUE bar.
 */
@Composable internal fun ReviewTop(
    shape: Shape,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                stringResource(R.string.result_title).uppercase(Locale.ROOT),
                Modifier.padding(bottom = 2.dp),
                color = LocalInk3.current,
                style = fieldLabel,
            )
            Text(
                "${stringResource(R.string.review_detection)} · ${stringResource(shape.nameRes())}",
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp),
            )
        }
        // With SpaceBetween, the trailing slot is pushed to the far end of the row.
        trailing()
    }
}

/** Region toggle: accent-tinted when on, with a crop-frame mark. */
@Composable internal fun RegionButton(on: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    val accent = MaterialTheme.colorScheme.primary
    // When the toggle is on, the container is the accent at 10% alpha, so it uses the same hue as
    // the label but stays light behind it.
    val container = if (on) accent.copy(alpha = REGION_ON_TINT) else MaterialTheme.colorScheme.surfaceVariant
    val labelColor = if (on) accent else MaterialTheme.colorScheme.onSurfaceVariant
    // Clipping before clickable keeps the ripple inside the button shape. Padding comes last, so
    // the touch target includes it.
    Row(
        modifier
            .clip(Shapes.button)
            .clickable(role = Role.Switch, onClick = onToggle)
            .background(container, Shapes.button)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The crop-frame glyph, tinted like the label.
        Icon(painterResource(R.drawable.ic_crop), null, Modifier.size(17.dp), tint = labelColor)
        Text(
            stringResource(if (on) R.string.review_region_on else R.string.review_region),
            color = labelColor,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** A small outlined square mark plus the hint text, on a scrim pill over the stage. */
@Composable internal fun StageHint(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier
            .background(Color.Black.copy(alpha = HINT_BACKDROP_ALPHA), Shapes.pill)
            .padding(horizontal = 11.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(12.dp).border(1.5.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(2.dp)))
        Text(text, color = Color.White, style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.5.sp))
    }
}

/**
 * The photo stage — a fixed 3:4 frame. Pinch zooms; a pan is consumed only
 * while zoomed in, so a surrounding vertical scroll still works at 1×. [zoom]
 * receives the measured viewport size and the transform gestures.
 */
@Composable internal fun Stage(zoom: StageZoom, content: @Composable BoxScope.() -> Unit) {
    // The rotation argument is ignored, so the photo can zoom and pan but never rotate.
    val state = rememberTransformableState { zoomChange, panChange, _ -> zoom.transform(zoomChange, panChange) }
    // The size is measured before the gesture is attached, so zoom knows its viewport. Because
    // canPan is false at zoom 1 or below, drags fall through to a parent scroll until the user has
    // pinched in.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .aspectRatio(STAGE_RATIO)
            .clip(RoundedCornerShape(Radius.lg))
            .background(StageBackdrop)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(Radius.lg))
            .onSizeChanged { zoom.measureViewport(it.toSize()) }
            .transformable(state = state, canPan = { zoom.zoom > 1f }),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable internal fun HairLine() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline))
}

/** The bottom CONTINUE bar, over a gradient that fades from transparent into the background. */
@Composable internal fun ContinueBar(onContinue: () -> Unit, modifier: Modifier = Modifier) {
    val bg = MaterialTheme.colorScheme.background
    // The three colour stops put transparent at the top, full background at the midpoint and full
    // background at the bottom. The upper half fades, and the lower half is solid behind the
    // button.
    Box(
        modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, bg, bg)))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Button(
            onClick = onContinue,
            shape = RoundedCornerShape(Radius.lg),
            modifier = Modifier.fillMaxWidth().height(CONTINUE_HEIGHT),
        ) {
            Icon(painterResource(R.drawable.ic_check), null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.action_continue), style = MaterialTheme.typography.labelLarge)
        }
    }
}

// ── constants and helpers shared by the screens ──────────────────────────────

/** Alpha of the accent tint behind the region button when it is on. */
private const val REGION_ON_TINT = 0.1f
/** The on-stage hint pill's backdrop — black scrim so it reads over any photo. */
private const val HINT_BACKDROP_ALPHA = 0.5f
/** The photo stage's fixed frame: 3:4, width over height. */
const val STAGE_RATIO = 3f / 4f
/** The stage backdrop — a near-black that reads over any photo. */
val StageBackdrop = Color(0xFF0B0B0D)
/** Scroll tail so the last row clears the CONTINUE bar (its 52dp + breathing room). */
val SCROLL_TAIL = 96.dp
/**
 * SCROLL_TAIL (96dp) covers this 52dp height plus the bar's 12dp top and bottom padding, leaving
 * 20dp spare. Changing this height means revisiting that value.
 */
private val CONTINUE_HEIGHT = 52.dp

/**
 * Because when is used as an expression, every Shape needs a branch. A new shape fails to compile
 * until it is given a name string.
 */
internal fun Shape.nameRes(): Int = when (this) {
    Shape.CIRCLE -> R.string.review_circles
    Shape.SQUARE -> R.string.review_squares
}

/** Decode the stored photo off the main thread; null while decoding or on failure. */
@Composable internal fun rememberPhotoBitmap(photo: ByteArray): ImageBitmap? =
    produceState<ImageBitmap?>(null, photo) {
        // The decode restarts only when a different photo array is passed, because arrays compare
        // by reference, not by content.
        value = withContext(Dispatchers.Default) {
            try {
                // decodeByteArray returns null for bytes it cannot decode, including an empty
                // array, and the safe call keeps that null.
                BitmapFactory.decodeByteArray(photo, 0, photo.size)?.asImageBitmap()
            } catch (e: CancellationException) {
                // Rethrow so that leaving the composition, or a new photo array, cancels the
                // decode instead of being swallowed as a null result.
                throw e
            } catch (e: Exception) {
                // A failed decode yields null, the same as a pending one, so callers cannot tell
                // the two apart.
                null
            } catch (e: OutOfMemoryError) {
                // OutOfMemoryError is not an Exception — a too-large photo must not
                // propagate out of the composition unhandled.
                null
            }
        }
    }.value
