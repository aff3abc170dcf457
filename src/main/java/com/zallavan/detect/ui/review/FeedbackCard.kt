package com.zallavan.detect.ui.review

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.zallavan.detect.R
import com.zallavan.detect.data.api.FEEDBACK_COMMENT_MAX
import com.zallavan.detect.data.api.Feedback
import com.zallavan.detect.data.api.FeedbackRating
import com.zallavan.detect.data.api.UploadOutcome
import com.zallavan.detect.ui.kit.Card
import com.zallavan.detect.ui.kit.SoftButton
import com.zallavan.detect.ui.theme.LocalInk3
import com.zallavan.detect.ui.theme.Radius

/** Test tag on the feedback comment field. */
const val FEEDBACK_COMMENT_TAG = "feedback_comment"

/** Translucency of the fill behind a selected thumb. */
private const val SELECTED_TINT = 0.10f

/**
 * The 38dp circle holds an 18dp icon, leaving 10dp on each side.
 */
private val THUMB_SIZE = 38.dp

/** A [FeedbackHandle] that is recreated whenever [key] changes. */
@Composable
fun rememberFeedbackHandle(key: Any?): FeedbackHandle = remember(key) { FeedbackHandle() }

/**
 * Thumbs-up/down rating with an optional comment and an explicit send step.
 *
 * [handle] lets the host request a send and learn whether the current opinion is still unsent.
 */
@Composable
fun FeedbackCard(
    recordId: String,
    initial: Feedback?,
    alreadySent: Boolean,
    onRate: (FeedbackRating, String?) -> Unit,
    onSend: suspend () -> UploadOutcome,
    modifier: Modifier = Modifier,
    handle: FeedbackHandle = remember(recordId) { FeedbackHandle() },
) {
    // State is keyed on recordId, so switching records drops the previous record's rating, comment
    // and send state.
    var rating by remember(recordId) { mutableStateOf(initial?.rating) }
    var comment by remember(recordId) { mutableStateOf(initial?.comment.orEmpty()) }
    var sendState by remember(recordId) { mutableStateOf<SendState>(SendState.Idle) }
    /** The opinion that was last sent successfully; seeded from [initial] when it was already sent. */
    var sentOpinion by remember(recordId) {
        // Seeded only when alreadySent; otherwise nothing counts as sent until an upload succeeds.
        mutableStateOf(initial?.takeIf { alreadySent })
    }
    /** The current opinion, with a blank comment dropped. */
    val draft = rating?.let { Feedback(it, comment.takeIf { text -> text.isNotBlank() }) }

    /** The latest onRate, for a send requested through [handle]. */
    val rate by rememberUpdatedState(onRate)
    // Keyed on recordId, so this also runs when the card switches records, not only when it
    // leaves. It keeps the onRate of the record it was started for, so a switch rates the old
    // record, not the new one.
    DisposableEffect(recordId) {
        val rateRecord = onRate
        onDispose {
            // Reads rating and comment at disposal time, giving the last values the user left. The
            // opinion last sent is not rated again: rating a record marks its feedback unsent.
            rating?.let { Feedback(it, comment.takeIf { text -> text.isNotBlank() }) }
                ?.takeIf { it != sentOpinion }
                ?.let { rateRecord(it.rating, it.comment) }
        }
    }

    Card(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The prompt switches to thanks once either thumb is chosen.
            Text(
                text = stringResource(
                    if (rating == null) R.string.feedback_ask else R.string.feedback_thanks,
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Thumb(
                    icon = R.drawable.ic_thumb_up,
                    label = stringResource(R.string.feedback_like),
                    selected = rating == FeedbackRating.UP,
                ) {
                    // The rating is set before onRate, so the card updates even if the callback
                    // does nothing. A blank comment is passed as null.
                    rating = FeedbackRating.UP
                    onRate(FeedbackRating.UP, comment.takeIf { it.isNotBlank() })
                }
                Thumb(
                    icon = R.drawable.ic_thumb_down,
                    label = stringResource(R.string.feedback_dislike),
                    selected = rating == FeedbackRating.DOWN,
                ) {
                    rating = FeedbackRating.DOWN
                    onRate(FeedbackRating.DOWN, comment.takeIf { it.isNotBlank() })
                }
            }
        }

        if (draft != null) {
            CommentField(
                value = comment,
                onValueChange = { comment = it.take(FEEDBACK_COMMENT_MAX) },
                /** Persists the comment when the field loses focus (it also reports an unfocused
                 *  start), unless it is the opinion last sent. */
                onFocusLost = { if (draft != sentOpinion) onRate(draft.rating, draft.comment) },
                modifier = Modifier.padding(top = 12.dp),
            )
            // sent is true only while the draft equals the last sent opinion. Changing the rating
            // or comment brings the send button back.
            SendRow(
                state = sendState,
                sent = draft == sentOpinion,
                onSend = {
                    /** Persist the current opinion, then start sending. */
                    onRate(draft.rating, draft.comment)
                    sendState = SendState.Sending
                },
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }

    /** Runs the upload while sending; a missing photo is reported as a failure that cannot be
     *  retried. */
    LaunchedEffect(sendState) {
        if (sendState !is SendState.Sending) return@LaunchedEffect
        // Writing the outcome back to sendState restarts this effect, and the early return above
        // stops it there. While Sending, SendRow shows no button, so the UI cannot start a second
        // upload.
        sendState = when (onSend()) {
            is UploadOutcome.Uploaded -> {
                // draft is the value captured when this effect launched, so sentOpinion records
                // what was actually sent even if the comment is edited during the upload.
                sentOpinion = draft
                SendState.Idle
            }
            UploadOutcome.Refused -> SendState.Failed(R.string.feedback_send_failed)
            UploadOutcome.Unreachable -> SendState.Failed(R.string.feedback_send_offline)
            UploadOutcome.PhotoGone -> SendState.Failed(
                R.string.feedback_send_no_photo,
                retryable = false,
            )
        }
    }

    /** A send requested through [handle]: persist the current opinion and start sending. */
    LaunchedEffect(handle.requested) {
        // 0 is the starting count, so no send happens on first composition. Any later change
        // starts one.
        if (handle.requested == 0) return@LaunchedEffect
        // With no rating there is nothing to rate, but the send still starts.
        draft?.let { rate(it.rating, it.comment) }
        sendState = SendState.Sending
    }

    /** Tells [handle] whether the current opinion differs from both the one last sent and the one
     *  the card opened with. */
    SideEffect {
        // SideEffect runs after every committed composition, so unsent follows the latest draft.
        // Reopening a record unchanged from initial does not count as unsent.
        handle.unsent = draft != null && draft != sentOpinion && draft != initial
    }
}

/**
 * The send line beneath the comment box: a status line while sending, once sent or after a final
 * failure; otherwise the send button, with the error beneath it after a retryable failure.
 */
@Composable
private fun SendRow(
    state: SendState,
    sent: Boolean,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Order matters: Sending wins over sent, and sent wins over a final failure. A record sent
        // earlier still shows as sent after a later non-retryable failure.
        when {
            state is SendState.Sending -> Text(
                text = stringResource(R.string.feedback_sending),
                color = LocalInk3.current,
                style = MaterialTheme.typography.bodySmall,
            )
            sent -> Text(
                text = stringResource(R.string.feedback_sent),
                color = LocalInk3.current,
                style = MaterialTheme.typography.bodySmall,
            )
            state is SendState.Failed && !state.retryable -> Text(
                text = stringResource(state.message),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            else -> {
                SoftButton(
                    onClick = onSend,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(text = stringResource(R.string.feedback_send))
                }
                // A retryable failure keeps the button and adds the error under it.
                if (state is SendState.Failed) {
                    Text(
                        text = stringResource(state.message),
                        modifier = Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** A single round on/off thumb. When selected it is filled with a translucent accent and outlined
 *  and tinted in the accent. */
@Composable
private fun Thumb(
    @DrawableRes icon: Int,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    // SELECTED_TINT gives 10% opacity of the accent, e.g. a primary at full alpha becomes alpha
    // 0.10.
    val fill = if (selected) accent.copy(alpha = SELECTED_TINT)
    else MaterialTheme.colorScheme.surface
    val edge = if (selected) accent else MaterialTheme.colorScheme.outline
    val ink = if (selected) accent else MaterialTheme.colorScheme.onSurfaceVariant

    Box(
        modifier = Modifier
            .size(THUMB_SIZE)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .background(fill, CircleShape)
            .border(1.dp, edge, CircleShape)
            /** Named by its label, since the icon itself carries no description. */
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = ink,
        )
    }
}

/**
 * The optional comment: a plain bordered text box with a hint shown while it is empty.
 * [onFocusLost] fires whenever the field loses focus.
 */
@Composable
private fun CommentField(
    value: String,
    onValueChange: (String) -> Unit,
    onFocusLost: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(Radius.sm),
            )
            .border(
                1.dp,
                MaterialTheme.colorScheme.outline,
                RoundedCornerShape(Radius.sm),
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The hint shows only for an empty string; a comment of spaces hides it.
        if (value.isEmpty()) {
            Text(
                text = stringResource(R.string.feedback_comment_hint),
                color = LocalInk3.current,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { if (!it.isFocused) onFocusLost() }
                .semantics { testTag = FEEDBACK_COMMENT_TAG },
            textStyle = TextStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = MaterialTheme.typography.bodyMedium.fontSize,
            ),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        )
    }
}
