/*
 * Draws a centred sign-in card and runs one sign-in attempt at a time through the caller's suspend
 * `onSubmit`. `LoginScreen` keeps the field text, a busy flag and the current error in remembered
 * state. Both the button and the password field's Done key call the same `submit` lambda, which
 * launches the attempt and maps the result back into that state. The private composables below
 * only draw the wordmark, the brand mark and the labelled fields. They read from the theme and
 * hold no state of their own.
 */
package com.zallavan.detect.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zallavan.detect.BuildConfig
import com.zallavan.detect.R
import com.zallavan.detect.data.api.AuthUser
import com.zallavan.detect.data.api.Language
import com.zallavan.detect.data.api.LoginResult
import com.zallavan.detect.ui.kit.LangSwitcher
import com.zallavan.detect.ui.kit.PrimaryButton
import com.zallavan.detect.ui.theme.Elevation
import com.zallavan.detect.ui.theme.Radius
import com.zallavan.detect.ui.theme.Shapes
import com.zallavan.detect.ui.theme.Spacing
import com.zallavan.detect.ui.theme.fieldLabel
import com.zallavan.detect.ui.theme.wordmarkSubtitle

import kotlinx.coroutines.launch

/** Test tags of the two input fields. */
const val USERNAME_TAG = "login_username"
const val PASSWORD_TAG = "login_password"

/**
 * Test tag of the technical error detail line, shown only when `showTechnicalDetail` is set.
 * The detail is kept to a single `ClassName: message` line.
 */
const val DETAIL_TAG = "login_error_detail"

/**
 * Caps the card on wide screens: with `fillMaxWidth` after it, 300dp of room gives a 300dp card
 * and 500dp gives 360dp.
 */
private val CARD_MAX_WIDTH = 360.dp
/**
 * Side of the dark square that frames the two outline squares; their offsets and size must fit
 * inside it.
 */
private val MARK_SIZE = 28.dp
private val MARK_SQUARE = 12.dp

/**
 * The login UI: two fields, one button, and a typed error. [onSubmit] performs the sign-in and
 * [onSignedIn] receives the user it produced. The screen only holds the field state and the
 * in-flight flag.
 *
 * On [LoginResult.Success] the user goes to [onSignedIn]; each other outcome resolves to a string
 * resource by type, so no English copy lives in Kotlin.
 */
@Composable
fun LoginScreen(
    onSubmit: suspend (username: String, password: String) -> LoginResult,
    onSignedIn: (AuthUser) -> Unit,
    modifier: Modifier = Modifier,
    showTechnicalDetail: Boolean = false,
    language: Language? = Language.DEFAULT,
    onLanguageSelect: (Language) -> Unit = {},
    version: String = BuildConfig.VERSION_NAME,
    versionCode: Int = BuildConfig.VERSION_CODE,
) {
    // All five state values are remembered, so they survive recomposition but reset when the
    // screen leaves composition.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var errorRes by remember { mutableStateOf<Int?>(null) }
    var errorDetail by remember { mutableStateOf<String?>(null) }
    // Tied to this composable: if the screen leaves composition mid-attempt, the scope is
    // cancelled and the rest of the launched block does not run.
    val scope = rememberCoroutineScope()
    // Drives only the button's enabled look, and is recomputed on every recomposition as the
    // fields or busy change.
    val canSubmit = !busy && username.isNotBlank() && password.isNotBlank()

    // Rechecks the same condition as `canSubmit` because the Done key can call this even while the
    // button is disabled; the busy check also blocks a second launch while one is in flight.
    val submit: () -> Unit = {
        if (!busy && username.isNotBlank() && password.isNotBlank()) {
            // Set before launching so fields and button disable at once, on the same frame as the
            // tap.
            busy = true
            // Clears the previous outcome so an old error does not stay visible during the new
            // attempt.
            errorRes = null
            errorDetail = null
            scope.launch {
                // Reads the field values current at launch; edits are blocked until busy clears,
                // so they cannot change mid-attempt.
                when (val result = onSubmit(username, password)) {
                    is LoginResult.Success -> onSignedIn(result.user)
                    // No detail is set here, so the detail line stays hidden because it was
                    // cleared above.
                    LoginResult.InvalidCredentials -> errorRes = R.string.error_invalid_credentials
                    is LoginResult.Unreachable -> {
                        // A null cause leaves the detail null, so only the network message shows;
                        // an IOException with message "timeout" would give "IOException: timeout".
                        errorRes = R.string.error_network
                        // A single `ClassName: message` line, displayed only when technical
                        // detail is enabled.
                        errorDetail = result.cause?.let { "${it::class.simpleName}: ${it.message}" }
                    }
                    is LoginResult.BadResponse -> {
                        errorRes = R.string.error_bad_response
                        // Passed through as given; a null detail hides the detail line.
                        errorDetail = result.detail
                    }
                }
                // Runs after every branch, including Success after `onSignedIn` returns, which
                // re-enables the fields and button.
                busy = false
            }
        }
    }

    // Scrolling lets the card stay reachable when the keyboard or a short screen leaves less
    // height than the card needs; the padding sits inside the scroll.
    Box(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState()).padding(Spacing.pad),
        contentAlignment = Alignment.Center,
    ) {
        // Shadow, fill and border all use the same `Radius.xl` shape so their corners line up; the
        // shadow comes first so it draws beneath the fill.
        Column(
            modifier = Modifier
                .widthIn(max = CARD_MAX_WIDTH)
                .fillMaxWidth()
                .shadow(Elevation.md, RoundedCornerShape(Radius.xl))
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(Radius.xl))
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(Radius.xl))
                .padding(horizontal = Spacing.pad, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The language switcher shares the wordmark row instead of sitting alone under the fields.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Wordmark()
                // A null language still shows the switcher, with the default selected.
                LangSwitcher(current = language ?: Language.DEFAULT, onSelect = onLanguageSelect)
            }
            // Next moves focus on to the password field instead of submitting.
            Field(
                label = stringResource(R.string.login_username),
                value = username,
                onValueChange = { username = it },
                enabled = !busy,
                testTag = USERNAME_TAG,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
            // Done here is the only keyboard path to `submit`; the transformation masks what is
            // shown, not the stored value.
            Field(
                label = stringResource(R.string.login_password),
                value = password,
                onValueChange = { password = it },
                enabled = !busy,
                testTag = PASSWORD_TAG,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                visualTransformation = PasswordVisualTransformation(),
            )
            // Shown only while an error id is set; it is rendered from the resource each time, so
            // it follows the current locale.
            errorRes?.let {
                Text(text = stringResource(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            // Transport detail, shown only when showTechnicalDetail is set.
            if (showTechnicalDetail) errorDetail?.let {
                Text(
                    text = it,
                    modifier = Modifier.semantics { testTag = DETAIL_TAG },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Passes the lambda itself, so a tap goes through the same guard as the Done key.
            PrimaryButton(onClick = submit, modifier = Modifier.fillMaxWidth(), enabled = canSubmit) {
                // The spinner uses the background colour so it contrasts with the primary button
                // fill.
                if (busy) CircularProgressIndicator(modifier = Modifier.size(14.dp), color = MaterialTheme.colorScheme.background, strokeWidth = 2.dp)
                // The start padding only applies while busy, to separate the label from the
                // spinner; otherwise the label sits flush.
                Text(
                    text = stringResource(if (busy) R.string.login_submitting else R.string.login_submit),
                    modifier = Modifier.padding(start = if (busy) Spacing.tight else 0.dp),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // The app version and build number.
            Text(
                text = "$version ($versionCode)",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The wordmark block: the brand mark, the title, and the uppercase tagline. */
@Composable
private fun Wordmark() {
    Row(
        modifier = Modifier.padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mark comes before the text column and is vertically centred against the two text
        // lines.
        BrandMark()
        Column {
            Text(text = stringResource(R.string.app_name), style = MaterialTheme.typography.titleMedium)
            // The tagline is uppercased in code, so the resource keeps normal case.
            Text(
                text = stringResource(R.string.app_tagline).uppercase(),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = wordmarkSubtitle,
            )
        }
    }
}

/** The brand mark: a dark rounded square holding two offset outline squares (background + primary colour). */
@Composable
private fun BrandMark() {
    // TopStart alignment makes each square's offset count from the mark's top-left corner.
    Box(
        modifier = Modifier.size(MARK_SIZE).background(MaterialTheme.colorScheme.onSurface, RoundedCornerShape(7.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Spans 5 to 17dp on each axis, while the next square spans 11 to 23dp. The 6dp overlap
        // draws under the primary square, which comes later, and both leave a 5dp margin inside
        // the 28dp mark.
        MarkSquare(colour = MaterialTheme.colorScheme.background, x = 5.dp, y = 5.dp)
        MarkSquare(colour = MaterialTheme.colorScheme.primary, x = 11.dp, y = 11.dp)
    }
}

/**
 * Draws one outline-only square moved by (x, y); the offset shifts drawing without changing
 * layout, so the parent's size is unaffected.
 */
@Composable
private fun MarkSquare(colour: Color, x: Dp, y: Dp) {
    Box(
        modifier = Modifier.offset(x = x, y = y).size(MARK_SQUARE).border(width = 1.75.dp, color = colour, shape = RoundedCornerShape(2.dp)),
    )
}

/**
 * A text field with an uppercase label drawn above it rather than inside, passing keyboard,
 * masking and test-tag settings through unchanged.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    testTag: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = label.uppercase(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = fieldLabel,
        )
        // The field fill sits on the card surface; only the container colour is set for the
        // resting, focused and disabled states.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().semantics { this.testTag = testTag },
            enabled = enabled,
            textStyle = MaterialTheme.typography.bodyLarge,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            visualTransformation = visualTransformation,
            singleLine = true,
            shape = Shapes.button,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        )
    }
}
