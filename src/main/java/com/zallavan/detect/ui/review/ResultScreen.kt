package com.zallavan.detect.ui.review

import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallavan.detect.R
import com.zallavan.detect.data.api.Feedback
import com.zallavan.detect.data.api.FeedbackRating
import com.zallavan.detect.data.api.UploadOutcome
import com.zallavan.detect.detection.DEFAULT_QUAD
import com.zallavan.detect.detection.DetectionBox
import com.zallavan.detect.detection.DetectionResult
import com.zallavan.detect.detection.PhotoQuality
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.detection.detectedClass
import com.zallavan.detect.detection.QuadPoint
import com.zallavan.detect.detection.insideQuad
import com.zallavan.detect.detection.perClass
import com.zallavan.detect.detection.visibleBoxes
import com.zallavan.detect.ui.kit.Card
import com.zallavan.detect.ui.kit.QualityBanner
import com.zallavan.detect.ui.kit.SoftButton
import com.zallavan.detect.ui.theme.LocalInk3
import com.zallavan.detect.ui.theme.Shapes
import com.zallavan.detect.ui.theme.Spacing
import com.zallavan.detect.ui.theme.classCount
import com.zallavan.detect.ui.theme.fieldLabel
import java.util.Locale

/** `testTag` on the object count. */
const val COUNT_TAG = "object_count"

/**
 * Review of one detection: the photo stage with its boxes, zoom, fullscreen view and region quad,
 * the count at the current threshold, per-class stats, the threshold and feedback cards, export
 * and CONTINUE. Serves both a live capture and a stored run; [recordId] is null when the capture
 * could not be stored, and then there is no feedback to keep and no threshold to save.
 *
 * Every way out ([onBack]) asks first while the feedback is unsent.
 */
@Composable
internal fun ResultScreen(
    photo: ReviewPhoto,
    result: DetectionResult,
    onBack: () -> Unit,
    recordId: String?,
    onFeedback: (FeedbackRating, String?) -> Unit,
    onUploadFeedback: suspend () -> UploadOutcome,
    onSaveConf: (String, Float) -> Unit,
    onSaveImage: (List<DetectionBox>) -> Unit,
    onShare: (List<DetectionBox>) -> Unit,
    message: String?,
    initialFeedback: Feedback? = null,
    alreadySent: Boolean = false,
    initialConf: Float = result.suggestedConf,
    quality: PhotoQuality? = null,
) {
    val conf = remember(photo.key) { mutableFloatStateOf(initialConf) }
    val confTouched = remember(photo.key) { mutableStateOf(false) }
    val saveConf = rememberUpdatedState(onSaveConf)
    // The threshold is saved once, when the screen leaves, and only for a stored record.
    if (recordId != null) {
        DisposableEffect(recordId) { ResultScreenFlushOnDispose(recordId, confTouched, saveConf, conf) }
    }

    var view by remember { mutableStateOf(CanvasView.ANNOTATED) }
    var quad by remember(photo.key) { mutableStateOf<List<QuadPoint>?>(null) }
    var fullscreen by remember { mutableStateOf(false) }
    var asking by remember { mutableStateOf(false) }
    val zoom = rememberStageZoom()
    val decoded = rememberReviewBitmap(photo)
    val feedback = rememberFeedbackHandle(recordId)

    val visible = result.visibleBoxes(conf.floatValue)
    // With the region on, only boxes whose centre lies inside the quad are counted and drawn.
    val shown = quad?.let { visible.insideQuad(it) } ?: visible
    val empty = when {
        result.boxes.isEmpty() -> R.string.empty_none_found
        visible.isEmpty() -> R.string.empty_all_filtered
        shown.isEmpty() -> R.string.empty_all_filtered_region
        else -> null
    }

    val leave: () -> Unit = { if (feedback.unsent) asking = true else onBack() }
    BackHandler(onBack = leave)

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            ReviewTop(result.shape) { ViewToggle(view, { view = it }) }
            Stage(zoom) {
                ReviewPhotoBox(photo, zoom, decoded) {
                    if (view == CanvasView.ANNOTATED) {
                        // Composed afresh on each switch to ANNOTATED, so the boxes reveal again.
                        BoxesOverlay(shown, result.shape, rememberBoxReveal(), zoom.zoom, Modifier.fillMaxSize())
                    }
                    quad?.let { QuadOverlay(it, zoom.zoom, Modifier.fillMaxSize(), onQuadChange = { q -> quad = q }) }
                }
                if (quad != null) {
                    StageHint(stringResource(R.string.review_quad_hint), Modifier.align(Alignment.TopStart).padding(10.dp))
                }
                ExpandChip({ fullscreen = true }, Modifier.align(Alignment.TopEnd).padding(10.dp))
                ZoomPill(zoom, Modifier.align(Alignment.BottomEnd).padding(10.dp))
            }

            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = Spacing.gap),
                verticalArrangement = Arrangement.spacedBy(Spacing.gap),
            ) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Column {
                        Text(
                            stringResource(R.string.review_detected).uppercase(Locale.ROOT),
                            color = LocalInk3.current,
                            style = fieldLabel,
                        )
                        Text(
                            "${shown.size}",
                            Modifier.semantics { testTag = COUNT_TAG },
                            style = classCount.copy(fontSize = 40.sp),
                        )
                    }
                    RegionButton(quad != null, { quad = if (quad == null) DEFAULT_QUAD else null })
                }
                // Only an on-device run reports an inference time.
                if (result.inferenceMs != null) {
                    val accelerator = result.accelerator?.let { " · ${stringResource(R.string.common_accelerator)} $it" }
                    Text(
                        stringResource(R.string.review_on_device) + accelerator.orEmpty(),
                        Modifier
                            .background(MaterialTheme.colorScheme.surfaceVariant, Shapes.pill)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                empty?.let {
                    Text(stringResource(it), color = LocalInk3.current, style = MaterialTheme.typography.bodyMedium)
                }
                QualityBanner(quality, onRetake = leave)
                if (shown.isNotEmpty()) {
                    Card {
                        Text(
                            stringResource(R.string.review_stats_title),
                            Modifier.padding(bottom = 6.dp),
                            style = MaterialTheme.typography.titleMedium.copy(fontSize = 14.sp),
                        )
                        shown.perClass().forEach { row ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), Arrangement.SpaceBetween) {
                                // The wire class is shown under its shape's name, so it follows the language.
                                val shape = Shape.entries.firstOrNull { it.detectedClass == row.cls }
                                Text(shape?.let { stringResource(it.nameRes()) } ?: row.cls, style = MaterialTheme.typography.bodyMedium)
                                Text("${row.count}", style = classCount)
                            }
                        }
                    }
                }
                ThresholdCard(conf.floatValue, { conf.floatValue = it; confTouched.value = true })
                if (recordId != null) {
                    FeedbackCard(recordId, initialFeedback, alreadySent, onFeedback, onUploadFeedback, handle = feedback)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.tight)) {
                    ExportButton(R.drawable.ic_download, stringResource(R.string.review_download), Modifier.weight(1f)) {
                        onSaveImage(shown)
                    }
                    ExportButton(R.drawable.ic_share, stringResource(R.string.review_share), Modifier.weight(1f)) {
                        onShare(shown)
                    }
                }
                message?.let { Text(it, color = LocalInk3.current, style = MaterialTheme.typography.bodySmall) }
            }
            Spacer(Modifier.height(SCROLL_TAIL))
        }
        ContinueBar(leave, Modifier.align(Alignment.BottomCenter))
    }

    if (fullscreen) {
        FullscreenViewer(
            photo,
            if (view == CanvasView.ANNOTATED) shown else emptyList(),
            result.shape,
            onClose = { fullscreen = false },
            decoded = decoded,
            quad = quad,
            onQuadChange = { quad = it },
        )
    }
    if (asking) {
        // The send stays on this screen, where the card shows how it goes.
        UnsentFeedbackDialog(
            onSend = { asking = false; feedback.send() },
            onLeave = { asking = false; onBack() },
        )
    }
}

@Composable
private fun ExportButton(@DrawableRes icon: Int, label: String, modifier: Modifier, onClick: () -> Unit) {
    SoftButton(onClick = onClick, modifier = modifier) {
        Icon(painterResource(icon), null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}
