/*
 * Builds a Preferences DataStore over a temporary file and checks each preference wrapper's unset
 * value. It then writes a choice through each wrapper, cancels that store's scope, and opens a
 * second DataStore on the same file to read the choices back. The first job is cancelled before
 * the second store opens because DataStore refuses two active instances for one file in a process.
 */
package com.zallavan.detect.shell

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.zallavan.detect.data.api.Language
import com.zallavan.detect.data.api.LanguagePreference
import com.zallavan.detect.data.api.ProcessingModePreference
import com.zallavan.detect.data.api.ShapePreference
import com.zallavan.detect.data.api.Theme
import com.zallavan.detect.data.api.ThemePreference
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.Shape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Language, theme, shape and processing mode: unset defaults, and choices read back by a later start. */
@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    @get:Rule val folder = TemporaryFolder()

    @Test fun choicesRoundTripThroughTheFileToALaterStart() = runBlocking {
        val file = folder.root.resolve("stackcount.preferences_pb")
        val job = Job()
        // The scope is tied to job, so cancelAndJoin can shut this store down.
        val first = PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + job)) { file }
        // Language and theme read null until chosen, while shape and processing mode fall back to
        // their DEFAULT values.
        assertNull(LanguagePreference(first).language.first())
        assertNull(ThemePreference(first).theme.first())
        assertEquals(Shape.DEFAULT, ShapePreference(first).shape.first())
        assertEquals(ProcessingMode.DEFAULT, ProcessingModePreference(first).current())

        LanguagePreference(first).select(Language.CS)
        // selectCode("EN") does not replace the CS choice, as the later read shows.
        LanguagePreference(first).selectCode("EN")
        ThemePreference(first).select(Theme.DARK)
        ShapePreference(first).select(Shape.SQUARE)
        ProcessingModePreference(first).select(ProcessingMode.OFFLINE)
        job.cancelAndJoin()

        val later = PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + Job())) { file }
        assertEquals(Language.CS, LanguagePreference(later).language.first())
        assertEquals(Theme.DARK, ThemePreference(later).theme.first())
        assertEquals(Shape.SQUARE, ShapePreference(later).shape.first())
        assertEquals(ProcessingMode.OFFLINE, ProcessingModePreference(later).current())
        // A lowercase code selects its language.
        LanguagePreference(later).selectCode("pl")
        assertEquals(Language.PL, LanguagePreference(later).language.first())
    }
}
