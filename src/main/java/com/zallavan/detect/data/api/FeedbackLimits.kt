package com.zallavan.detect.data.api

/** Maximum length of a feedback comment, in characters. */
internal const val FEEDBACK_COMMENT_MAX = 1000
