package com.zallavan.detect.data.image

import android.net.Uri

/**
 * What [ImageExport] produced.
 */
sealed interface ExportOutcome {

    /** The result was written into the Pictures/StackCount album. */
    data object Saved : ExportOutcome

    /** Saving needs a storage permission that is not held. */
    data object NotPermitted : ExportOutcome

    /** The share sheet may be opened on [uri]. */
    data class Shareable(val uri: Uri) : ExportOutcome

    /**
     * Any exception, or a null URI or stream from the resolver, ends here.
     */
    data object Failed : ExportOutcome
}
