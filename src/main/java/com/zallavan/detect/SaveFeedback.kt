/*
 * Stores a rating and an optional comment for an id through local history's setFeedback.
 */
package com.zallavan.detect

import com.zallavan.detect.data.api.FeedbackRating

suspend fun saveFeedback(container: AppContainer, id: String, rating: FeedbackRating, comment: String?) {
    container.localHistory.setFeedback(id, rating, comment)
}
