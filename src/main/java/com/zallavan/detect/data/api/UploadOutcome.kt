package com.zallavan.detect.data.api

/** Result of one upload attempt. */
sealed interface UploadOutcome {
    /** The server saved the photo under this id. */
    data class Uploaded(val remoteId: String) : UploadOutcome

    /** The server could not be reached. */
    data object Unreachable : UploadOutcome

    /** The server refused the upload. */
    data object Refused : UploadOutcome

    /** The local photo is gone. */
    data object PhotoGone : UploadOutcome
}
