package com.zallavan.detect.ui.camera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.zallavan.detect.R
import com.zallavan.detect.models.OfflineOffer
import com.zallavan.detect.ui.kit.PrimaryButton
import com.zallavan.detect.ui.theme.Spacing

/**
 * Offers the offline models: their size and the free space, with download and "not now"; or,
 * when the catalogue could not be had, says so. Dismissing the sheet counts as "not now".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OfflineOfferSheet(offer: OfflineOffer, onDownload: () -> Unit, onNotNow: () -> Unit) {
    // Opens fully: the whole sheet shows at once, not half of it.
    ModalBottomSheet(
        onDismissRequest = onNotNow,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = Spacing.pad, end = Spacing.pad, bottom = Spacing.pad),
            verticalArrangement = Arrangement.spacedBy(Spacing.gap),
        ) {
            Text(stringResource(R.string.offline_title), style = MaterialTheme.typography.titleMedium)
            when (offer) {
                is OfflineOffer.Ready -> {
                    Text(
                        text = stringResource(R.string.offline_body, offer.size.mebibytes(), offer.space.free.mebibytes()),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    PrimaryButton(onClick = onDownload, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.offline_download))
                    }
                }
                OfflineOffer.Unreachable ->
                    Text(
                        text = stringResource(R.string.offline_unreachable),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
            }
            TextButton(onClick = onNotNow, modifier = Modifier.fillMaxWidth(), content = notNowTextContent)
        }
    }
}

/** Whole MiB, truncated, as the offline banner shows sizes. */
private fun Long.mebibytes(): Int = (this / (1024L * 1024L)).toInt()
