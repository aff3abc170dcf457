package com.zallavan.detect

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import com.zallavan.detect.ui.login.USERNAME_TAG
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsAtTheLoginScreenWithNoStoredSession() {
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasTestTag(USERNAME_TAG)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(USERNAME_TAG).assertIsDisplayed()
        rule.onNodeWithText("Sign in").assertIsDisplayed()
    }
}
