/*
 * Saves feedback for a stored run through local history, keyed only by the run's id, and the
 * comment may be null.
 */
package com.zallavan.detect

import com.zallavan.detect.data.api.FeedbackRating
import com.zallavan.detect.data.db.StoredRun

suspend fun saveRecordFeedback(
    container: AppContainer,
    record: StoredRun,
    rating: FeedbackRating,
    comment: String?,
) {
    container.localHistory.setFeedback(record.id, rating, comment)
}
