package com.zallavan.detect.review

import com.zallavan.detect.*
import com.zallavan.detect.capture.*
import com.zallavan.detect.data.api.FeedbackRating
import com.zallavan.detect.data.api.UploadOutcome
import com.zallavan.detect.detection.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** AppContainer.sendFeedback and saveConf: which records go where, and what is marked. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadBranchesTest {
    private val history get() = app.container.localHistory

    /**
     * Saves an offline SQUARE run with one box, optionally with a remoteId, and by default rated
     * DOWN with the comment "two missing". Passing rating = null leaves it unrated.
     */
    private suspend fun record(remoteId: String? = null, rating: FeedbackRating? = FeedbackRating.DOWN): String {
        val result = DetectionResult(remoteId, Shape.SQUARE, listOf(DetectionBox("square", 0.8f, 0.1f, 0.1f, 0.2f, 0.2f)), 0.3f, 1, 90)
        val id = history.save("demo", stackJpeg(45).readBytes(), result, ProcessingMode.OFFLINE)!!
        rating?.let { history.setFeedback(id, it, "two missing") }
        return id
    }

    @Test fun feedbackIsRefusedWithoutARecordOrRatingAndAnUnuploadedRunNeedsItsPhoto() = runBlocking {
        // An unknown id and an unrated record are both Refused even with no server running.
        assertEquals(UploadOutcome.Refused, app.container.sendFeedback("no-such-record"))
        assertEquals(UploadOutcome.Refused, app.container.sendFeedback(record(rating = null)))
        val gone = record()
        history.get(gone)!!.photo!!.delete()
        // A run with no remote id has to send its photo, so a deleted photo file yields PhotoGone.
        assertEquals(UploadOutcome.PhotoGone, app.container.sendFeedback(gone))

        standInServer().close()
        val offline = record()
        assertEquals(UploadOutcome.Unreachable, app.container.sendFeedback(offline))
        // A failed send leaves the record as it was: no remote id and not marked sent.
        history.get(offline)!!.let { assertEquals(null to false, it.remoteId to it.feedbackSent) }
    }

    @Test fun anUnuploadedRunIsImportedOnceThenOnlyItsFeedbackIsPut() = runBlocking {
        standInServer().use { server ->
            rememberSession()
            val id = record()
            // The first send imports the whole run, and the record keeps the returned remote id
            // with feedbackSent true.
            val uploaded = app.container.sendFeedback(id) as UploadOutcome.Uploaded
            history.get(id)!!.let { assertEquals(uploaded.remoteId to true, it.remoteId to it.feedbackSent) }
            assertEquals("""{"rating":"down","comment":"two missing"}""", server.detectionField(uploaded.remoteId, "feedback").toString())

            // Rating again clears the sent mark. The next send returns the same Uploaded outcome
            // with the same remote id, so the run is not imported twice; only the server's
            // feedback changes, to "up".
            history.setFeedback(id, FeedbackRating.UP, null)
            assertEquals(false, history.get(id)!!.feedbackSent)
            assertEquals(uploaded, app.container.sendFeedback(id))
            assertEquals(true, history.get(id)!!.feedbackSent)
            assertEquals("""{"rating":"up","comment":null}""", server.detectionField(uploaded.remoteId, "feedback").toString())

            // A remote id the server does not know is refused, and the record stays unsent.
            val unknown = record(remoteId = "det-unknown")
            assertEquals(UploadOutcome.Refused, app.container.sendFeedback(unknown))
            assertEquals(false, history.get(unknown)!!.feedbackSent)
        }
    }

    @Test fun theThresholdIsSavedLocallyAndOnTheServerOnlyForAnUploadedRun() = runBlocking {
        standInServer().use { server ->
            rememberSession()
            val uploaded = app.container.sendFeedback(record()) as UploadOutcome.Uploaded
            // The user's first history page holds only this record, so single() picks the run just
            // uploaded.
            val id = history.page("demo", 0).single().id
            // For an uploaded run the threshold is written both to local history and to the
            // server's conf field.
            app.container.saveConf(id, 0.65f)
            assertEquals(0.65f, history.get(id)!!.conf)
            assertEquals(0.65f, server.detectionField(uploaded.remoteId, "conf"))

            val local = record(rating = null)
            // A run with no remote id keeps the threshold locally only and gains no remote id.
            app.container.saveConf(local, 0.2f)
            history.get(local)!!.let { assertEquals(0.2f to null, it.conf to it.remoteId) }
        }
    }
}
