package com.zallavan.detect.data.api

/**
 * A rating plus an optional free-text comment.
 */
data class Feedback(val rating: FeedbackRating, val comment: String?)
