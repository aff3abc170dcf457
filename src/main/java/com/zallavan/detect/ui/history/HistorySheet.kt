/*
 * Lists stored history runs in a sheet and picks one of three states from items. Null shows a
 * loading line, an empty list shows an empty-state title and subtitle, and a non-empty list
 * becomes a lazy column of rows. Paging is driven from outside: the sheet only compares the listed
 * count with total and, while more remain, appends a button that calls onLoadMore. Each row
 * reports its entry to onOpen when tapped. It shows a thumbnail or a plain surfaceVariant square,
 * the creation time, the shape's name and the object count.
 */
package com.zallavan.detect.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zallavan.detect.R
import com.zallavan.detect.data.db.HistoryEntry
import com.zallavan.detect.ui.kit.FullSheet
import com.zallavan.detect.ui.kit.PrimaryButton
import com.zallavan.detect.ui.review.nameRes
import com.zallavan.detect.ui.theme.Shapes
import com.zallavan.detect.ui.theme.Spacing
import java.text.DateFormat
import java.util.Date

/**
 * Side of the square thumbnail, shared by the image and its placeholder so rows line up whether or
 * not a photo exists.
 */
private val THUMB = 56.dp

/**
 * The history sheet: the stored runs, newest first. [items] null means the first page is still
 * loading; "load more" shows while fewer than [total] are listed. [message] is shown above the
 * list (a run whose photo is gone).
 */
@Composable
fun HistorySheet(
    items: List<HistoryEntry>?,
    total: Int,
    onOpen: (HistoryEntry) -> Unit,
    onLoadMore: () -> Unit,
    onDismiss: () -> Unit,
    message: String?,
) {
    FullSheet(onDismiss, bottom = 0.dp) {
        Text(stringResource(R.string.history_title), style = MaterialTheme.typography.titleMedium)
        // Shown above whichever state follows, whether loading, empty or list.
        message?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        when {
            items == null ->
                Text(
                    text = stringResource(R.string.history_loading),
                    modifier = Modifier.padding(bottom = Spacing.pad),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            // Reached only when items is non-null; the smart cast from the first branch allows
            // isEmpty here.
            items.isEmpty() ->
                Column(Modifier.padding(bottom = Spacing.pad), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.history_empty_title), style = MaterialTheme.typography.bodyLarge)
                    Text(
                        text = stringResource(R.string.history_empty_sub),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            else ->
                LazyColumn(
                    contentPadding = PaddingValues(bottom = Spacing.pad),
                    verticalArrangement = Arrangement.spacedBy(Spacing.tight),
                ) {
                    // Rows are keyed by entry id, so they keep their identity when more entries
                    // are appended. Ids must be unique within items, or LazyColumn fails on the
                    // duplicate key.
                    items(items, key = { it.id }) { entry -> HistoryRow(entry) { onOpen(entry) } }
                    // With 20 listed of 45, the button shows; at 45 of 45 it disappears. A total
                    // smaller than the list also hides it.
                    if (items.size < total) {
                        item {
                            PrimaryButton(
                                onClick = onLoadMore,
                                modifier = Modifier.fillMaxWidth().padding(top = Spacing.tight),
                                content = loadMoreLabel(),
                            )
                        }
                    }
                }
        }
    }
}

/** One stored run: its photo, date, shape and count. */
@Composable
private fun HistoryRow(entry: HistoryEntry, onClick: () -> Unit) {
    // clip comes before clickable, so the ripple stays inside the rounded shape. padding comes
    // after, so the tappable area includes the 4 dp inset.
    Row(
        modifier = Modifier.fillMaxWidth().clip(Shapes.button).clickable(onClick = onClick).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipped to the button shape, so the image and the placeholder share one rounded outline.
        val thumb = Modifier.size(THUMB).clip(Shapes.button)
        if (entry.photo != null) {
            // Crop fills the square by cutting off the long side of a non-square photo.
            AsyncImage(model = entry.photo, contentDescription = null, modifier = thumb, contentScale = ContentScale.Crop)
        } else {
            // The photo has aged away or was never stored.
            Box(thumb.background(MaterialTheme.colorScheme.surfaceVariant))
        }
        // weight(1f) gives the date and shape column the remaining width, pushing the count to the
        // right edge.
        Column(Modifier.weight(1f)) {
            // MEDIUM date and SHORT time in the default locale; createdAt is read as epoch
            // milliseconds, as Date expects.
            Text(
                text = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(entry.createdAt)),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = stringResource(entry.shape.nameRes()),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The stored count is passed as the format argument of history_objects.
        Text(text = stringResource(R.string.history_objects, entry.count), style = MaterialTheme.typography.titleMedium)
    }
}
