/*
 * Renders the offline-model offer according to its kind. A Ready offer shows its size and the free
 * space in mebibytes, with a download button. Unreachable shows an error line and offers no
 * download. Both kinds end with the same "not now" button, which calls onNotNow just as closing
 * the sheet does.
 */
package com.zallavan.detect.ui.camera

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.zallavan.detect.R
import com.zallavan.detect.models.OfflineOffer
import com.zallavan.detect.ui.kit.FullSheet
import com.zallavan.detect.ui.kit.PrimaryButton

/**
 * Offers the offline models: their size and the free space, with download and "not now"; or,
 * when the catalogue could not be had, says so. Dismissing the sheet counts as "not now".
 */
@Composable
fun OfflineOfferSheet(offer: OfflineOffer, onDownload: () -> Unit, onNotNow: () -> Unit) {
    FullSheet(onNotNow) {
        Text(stringResource(R.string.offline_title), style = MaterialTheme.typography.titleMedium)
        // Covers both offer kinds. Unreachable is an object, so it is matched by equality rather
        // than with is.
        when (offer) {
            is OfflineOffer.Ready -> {
                // Both figures go through mebibytes before being placed in offline_body: the offer
                // size first, then the free space.
                Text(
                    text = stringResource(R.string.offline_body, mebibytes(offer.size), mebibytes(offer.space.free)),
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
        // Sits outside the when, so it appears for every offer kind, below the branch content.
        TextButton(onClick = onNotNow, modifier = Modifier.fillMaxWidth(), content = notNowTextContent)
    }
}
