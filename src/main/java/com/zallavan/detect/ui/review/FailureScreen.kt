package com.zallavan.detect.ui.review

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zallavan.detect.R
import com.zallavan.detect.detection.DetectionFailure
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.ui.kit.PrimaryButton
import com.zallavan.detect.ui.kit.SoftButton
import com.zallavan.detect.ui.theme.Spacing

/**
 * A detection that did not come back: the photo, why, and the two ways on — try the same photo
 * again, or take a new one (also system Back).
 */
@Composable
internal fun FailureScreen(
    photo: ByteArray,
    shape: Shape,
    failure: DetectionFailure,
    onRetry: () -> Unit,
    onNewPhoto: () -> Unit,
) {
    BackHandler(onBack = onNewPhoto)
    val reviewPhoto = remember(photo) { ReviewPhoto.Local(photo) }
    val zoom = rememberStageZoom()
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        ReviewTop(shape)
        Stage(zoom) { ReviewPhotoBox(reviewPhoto, zoom, rememberReviewBitmap(reviewPhoto)) {} }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(Spacing.gap)) {
            Text(stringResource(failure.messageRes()), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.tight)) {
                SoftButton(onClick = onNewPhoto, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.action_continue)) }
                PrimaryButton(onClick = onRetry, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.action_retry)) }
            }
        }
    }
}

/** No else branch, so a new DetectionFailure kind will not compile until it has a message. */
private fun DetectionFailure.messageRes(): Int = when (this) {
    is DetectionFailure.Unreachable -> R.string.error_network
    is DetectionFailure.Rejected -> R.string.error_detect_rejected
    is DetectionFailure.Failed -> R.string.error_detect_failed
    is DetectionFailure.ModelMissing -> R.string.error_model_missing
}
