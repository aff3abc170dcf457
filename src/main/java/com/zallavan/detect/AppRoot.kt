/*
 * Builds the app's Compose tree, placing locale, theme, sign-in and licence checks in front of the
 * capture screen. AppRoot reads the language and theme preferences and hands them to AuthGate.
 * AuthGate resolves the stored session and shows either LoginScreen or the signed-in content. That
 * content runs per-user effects, checks for updates on each resume, and nests LicenseGate, which
 * holds a spinner until a licence state exists. CaptureRoute then ties a per-user
 * CaptureStateHolder to the camera, gallery picker, history sheet, feedback and export. A run
 * opened from history takes over the screen until it is closed.
 */
package com.zallavan.detect

import android.Manifest
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.zallavan.detect.data.api.AuthUser
import com.zallavan.detect.data.api.Language
import com.zallavan.detect.data.api.LoginResult
import com.zallavan.detect.data.api.Theme
import com.zallavan.detect.data.api.UploadOutcome
import com.zallavan.detect.data.db.HistoryEntry
import com.zallavan.detect.data.db.StoredRun
import com.zallavan.detect.data.license.LicenseState
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.models.OfflineProgress
import com.zallavan.detect.ui.camera.AboutInfo
import com.zallavan.detect.ui.camera.AskForCameraOnce
import com.zallavan.detect.ui.camera.CameraSession
import com.zallavan.detect.ui.camera.CaptureScreen
import com.zallavan.detect.ui.camera.CaptureState
import com.zallavan.detect.ui.camera.CaptureStateHolder
import com.zallavan.detect.ui.camera.OfflineOfferSheet
import com.zallavan.detect.ui.camera.TapToFocus
import com.zallavan.detect.ui.camera.Viewfinder
import com.zallavan.detect.ui.camera.openAppSettings
import com.zallavan.detect.ui.camera.rememberCameraPermission
import com.zallavan.detect.ui.history.HistorySheet
import com.zallavan.detect.ui.locale.AppLocale
import com.zallavan.detect.ui.login.LoginScreen
import com.zallavan.detect.ui.review.ResultScreen
import com.zallavan.detect.ui.review.ReviewPhoto
import com.zallavan.detect.ui.theme.StackCountTheme
import com.zallavan.detect.update.UpdateState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Shows a spinner until a licence state is known, then [content].
 * The licence is read again every time the app returns to the foreground.
 */
@Composable
fun LicenseGate(
    readLocally: suspend () -> LicenseState?,
    renewIfStale: suspend () -> LicenseState,
    owner: String,
    content: @Composable (LicenseState) -> Unit,
) {
    // Keyed on owner, so when the user changes the state goes back to null and the spinner shows
    // again, instead of the previous user's licence staying on screen.
    var license by remember(owner) { mutableStateOf<LicenseState?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The observer is built once per key pair, so it reads these updated holders to call the
    // lambdas from the latest recomposition, not the ones captured when the effect started.
    val currentReadLocally by rememberUpdatedState(readLocally)
    val currentRenewIfStale by rememberUpdatedState(renewIfStale)

    DisposableEffect(lifecycleOwner, owner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Each resume starts its own coroutine, and whichever write lands last is what
                // content sees.
                scope.launch {
                    // A local value, if present, is shown at once. The renewal on the next line
                    // always overwrites it, so a null local read keeps the spinner up until the
                    // renewal returns.
                    currentReadLocally()?.let { license = it }
                    license = currentRenewIfStale()
                }
            }
        }
        // A lifecycle observer added while the owner is already resumed receives the catch-up
        // events up to the current state, including ON_RESUME. That is how the first licence load
        // happens without a separate effect.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Also runs when lifecycleOwner or owner changes, so an observer for a previous user
        // cannot keep writing license.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val current = license
    // Only the first load shows the spinner. Later resumes refresh while content stays on screen
    // with the old state.
    if (current == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else {
        content(current)
    }
}

/**
 * Shows a spinner while the stored session is checked, then LoginScreen or signedInContent for the
 * signed-in user. Sign-in success and session revocation both move between these states.
 */
@Composable
fun AuthGate(
    checkSession: suspend () -> AuthUser?,
    signIn: suspend (String, String) -> LoginResult,
    sessionRevoked: Flow<Unit>,
    language: Language,
    onLanguageSelect: (Language) -> Unit,
    signedInContent: @Composable (AuthUser) -> Unit,
) {
    // Not keyed, so the state survives recompositions. It starts at Checking only when the gate
    // first enters composition.
    var state by remember { mutableStateOf<AuthState>(AuthState.Checking) }

    // Resolve the stored session once, when the gate first shows.
    LaunchedEffect(Unit) {
        val user = checkSession()
        // A null user from checkSession means no stored session, so the login screen is shown.
        state = if (user != null) AuthState.SignedIn(user) else AuthState.SignedOut
    }

    // A revoked session drops back to sign-in.
    LaunchedEffect(sessionRevoked) {
        // Every emission forces SignedOut, whatever the current state. If checkSession finishes
        // after a revocation, its result still overwrites this.
        sessionRevoked.collect { state = AuthState.SignedOut }
    }

    when (val s = state) {
        AuthState.Checking ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        // LoginScreen calls signIn itself and reports the resulting user through onSignedIn, which
        // is the only path from SignedOut to SignedIn here.
        AuthState.SignedOut ->
            LoginScreen(
                onSubmit = signIn,
                onSignedIn = { user -> state = AuthState.SignedIn(user) },
                language = language,
                onLanguageSelect = onLanguageSelect,
            )
        is AuthState.SignedIn -> signedInContent(s.user)
    }
}

/** Root of the app: locale, theme, sign-in and licence around the capture screen. */
@Composable
fun AppRoot(container: AppContainer) {
    // Outlives the inner gates, so launches for language, updates and offline models started from
    // nested content belong to the root composition.
    val scope = rememberCoroutineScope()
    // Null until the preference flow first emits. AppLocale then gets a null code, and the gates
    // fall back to Language.DEFAULT.
    val language by container.languagePreference.language.collectAsState(initial = null)
    val persistedTheme by container.themePreference.theme.collectAsState(initial = null)
    // No saved theme yet: follow the system.
    val theme = persistedTheme ?: Theme.of(isSystemInDarkTheme())

    AppLocale(language = language?.code) {
        // Any theme other than DARK, including the system-derived fallback when it is not dark,
        // renders the light scheme.
        StackCountTheme(darkTheme = theme == Theme.DARK) {
            Surface(Modifier.fillMaxSize()) {
                AuthGate(
                    checkSession = { loadCurrentUser(container) },
                    signIn = { username, password -> performLogin(container, username, password) },
                    sessionRevoked = container.sessionRevoked,
                    language = language ?: Language.DEFAULT,
                    onLanguageSelect = { scope.launch { selectLanguage(container, it) } },
                ) { user ->
                    // Apply the signed-in user's language.
                    LaunchedEffect(user.language) { selectLanguageCode(container, user) }
                    // Runs again whenever a different user signs in.
                    LaunchedEffect(user.username) { sendDiagnostics(container) }

                    // Refresh whenever the app returns to the foreground.
                    val lifecycleOwner = LocalLifecycleOwner.current
                    // Separate from LicenseGate's observer, so a single resume triggers both an
                    // update check and a licence refresh.
                    DisposableEffect(lifecycleOwner) {
                        val observer = LifecycleEventObserver { _, event ->
                            if (event == Lifecycle.Event.ON_RESUME) {
                                scope.launch { checkForUpdates(container) }
                            }
                        }
                        lifecycleOwner.lifecycle.addObserver(observer)
                        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                    }

                    // Keyed on username: the value resets to null for a new user, so the dash
                    // shows until that user's organisation arrives.
                    val organisation by produceState<Int?>(null, user.username) {
                        // The loader is built for this user and invoked with the produceState
                        // scope, which is where value can be set.
                        AppRootOrganisationLoader(container, user)(this)
                    }
                    // Keyed on container only. The address starts as an empty string, is read
                    // once, and is not re-read when the user changes.
                    val server by produceState("", container) { value = container.serverAddress.current() }
                    // Shown in the about sheet; a dash until the number is known.
                    val about = AboutInfo(
                        "1.0.0 (17)",
                        user.username,
                        organisation?.toString() ?: "—",
                        server,
                    )

                    // Passing the username as owner makes LicenseGate reset its state and observer
                    // when a different user signs in.
                    LicenseGate(
                        readLocally = { licenseStateIfKnown(container, user) },
                        renewIfStale = { refreshedLicenseState(container, user) },
                        owner = user.username,
                    ) { license ->
                        CaptureRoute(
                            container = container,
                            owner = user.username,
                            language = language ?: Language.DEFAULT,
                            theme = theme,
                            license = license,
                            updateState = container.updates.state.collectAsState().value,
                            onUpdate = { scope.launch { startUpdates(container) } },
                            onUpdateDismiss = container.updates::dismiss,
                            offline = container.offlineModels.progress.collectAsState().value,
                            onOfflineRetry = { scope.launch { acceptOfflineModels(container) } },
                            onOfflineDismiss = container.offlineModels::forget,
                            about = about,
                            onCheckUpdates = container.updates::checkNow,
                        )
                    }
                }
            }
        }
    }
}

/** The review screen needs a ReviewPhoto even while idle. */
private val NoPhoto = ReviewPhoto.Local(ByteArray(0))

/**
 * Wires the camera, history and settings into the capture screen.
 */
@Composable
internal fun CaptureRoute(
    container: AppContainer,
    owner: String,
    language: Language,
    theme: Theme,
    license: LicenseState = LicenseState.Ok,
    updateState: UpdateState? = null,
    onUpdate: () -> Unit = {},
    onUpdateDismiss: () -> Unit = {},
    offline: OfflineProgress? = null,
    onOfflineRetry: () -> Unit = {},
    onOfflineDismiss: () -> Unit = {},
    about: AboutInfo? = null,
    /** One fresh version check; true when a newer version is available. */
    onCheckUpdates: suspend () -> Boolean = { false },
) {
    val scope = rememberCoroutineScope()
    // Keyed on container and owner. A new user gets a fresh holder, so earlier capture state is
    // dropped and saveToHistory files results under the right username.
    val holder = remember(container, owner) {
        CaptureStateHolder(
            engine = container.detectionEngine,
            measureQuality = container::measurePhotoQuality,
            // Persists the engine's result under the signed-in user.
            saveToHistory = { bytes, result -> container.saveToHistory(owner, bytes, result) },
        )
    }
    val state by holder.state.collectAsState()

    val context = LocalContext.current
    val cameraGranted by rememberCameraPermission()
    // Ask for the camera once, as soon as the capture screen is reached.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    AskForCameraOnce(cameraGranted) {
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // The shape used for overlay and export: the stored preference.
    val shapePref = container.shapePreference.shape.collectAsState(initial = Shape.DEFAULT)

    // The stored processing-mode preference.
    val modePref = container.processingModePreference.mode.collectAsState(initial = ProcessingMode.DEFAULT)

    // Push the stored processing mode to the offline models once.
    LaunchedEffect(Unit) {
        // Reads the stored mode directly instead of modePref. The collected state may still hold
        // its DEFAULT initial value when this first runs.
        container.offlineModels.reconcile(container.processingModePreference.current())
    }

    // "Choose from gallery": system photo picker, counted the same way a
    // camera shot is.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                // Receives the shape State object rather than its value, plus the container, and
                // runs like a shutter capture on the picked image.
                holder.capturePicked(shapePref, container, uri)
            }
        }
    }

    // The viewfinder session lives as long as this screen.
    val session = remember { CameraSession() }
    var historyOpen by remember { mutableStateOf(false) }

    // Null means no error line in the history sheet. It is set only when an opened entry has no
    // photo.
    val historyMessage = remember { mutableStateOf<String?>(null) }
    // Null means no page loaded yet; loadMore does nothing until openHistory fills it. Keyed on
    // owner, so another user's list is not shown.
    val historyItems = remember(owner) { mutableStateOf<List<HistoryEntry>?>(null) }
    val badgeCount = remember { mutableIntStateOf(0) }
    // Refresh the local-history badge on every capture state change (a
    // shot completing, a reset).
    LaunchedEffect(container, owner, state) {
        // The capture state is one of the keys, so every state transition re-reads the count, not
        // only completed shots.
        badgeCount.intValue = container.localHistory.count(owner)
    }
    // While this holds a run with a photo, the composable shows that run's review and returns
    // early.
    val openRun = remember { mutableStateOf<StoredRun?>(null) }
    // Resolved during composition because the history click handler reads it inside a coroutine,
    // where stringResource cannot be called.
    val photoMissingMessage = stringResource(R.string.history_photo_missing)

    // A stored run opened from history replaces the capture screen, as
    // long as its photo is still there.
    val reviewEntry = openRun.value
    if (reviewEntry != null) {
        val photo = reviewEntry.photo
        // A run without a photo falls through to the normal capture screen while openRun stays
        // set. The history click handler only stores runs whose photo is present.
        if (photo != null) {
            val reviewPhoto = ReviewPhoto.Stored(photo, reviewEntry.width, reviewEntry.height)
            // Back closes the stored run instead of leaving the app.
            BackHandler { openRun.value = null }
            // Export state for the stored photo is separate from the live capture's export below,
            // so their messages do not mix.
            val reviewExport = rememberExport(reviewPhoto, reviewEntry.result.shape)
            ResultScreen(
                photo = reviewPhoto,
                result = reviewEntry.result,
                onBack = { openRun.value = null },
                initialFeedback = reviewEntry.feedback,
                alreadySent = reviewEntry.feedbackSent,
                onFeedback = { rating, text ->
                    scope.launch { saveRecordFeedback(container, reviewEntry, rating, text) }
                },
                onUploadFeedback = { container.sendFeedback(reviewEntry.id) },
                recordId = reviewEntry.id,
                onSaveConf = { id, conf -> scope.launch { saveRecordConfidence(container, id, conf) } },
                initialConf = reviewEntry.conf,
                onSaveImage = reviewExport.onSave,
                onShare = reviewExport.onShare,
                message = reviewExport.message,
            )
            // The early return skips composing the capture screen, the offline offer sheet and the
            // history sheet while a stored run is on screen.
            return
        }
    }

    // Only the Done state carries a photo and a record id. Every other state yields null here, so
    // review and feedback callbacks have nothing to act on.
    val donePhoto = (state as? CaptureState.Done)?.photo?.let { ReviewPhoto.Local(it) }
    val doneRecordId = (state as? CaptureState.Done)?.recordId

    val reviewPhoto: ReviewPhoto = donePhoto ?: NoPhoto
    // A Done result uses the shape it was counted with. Otherwise the preference is used: idle
    // with a stored preference of, say, circles exports with circles.
    val reviewShape: Shape = (state as? CaptureState.Done)?.result?.shape ?: shapePref.value
    val export = rememberExport(reviewPhoto, reviewShape)

    // Opens the history sheet with the first page and a fresh badge count.
    fun openHistory() {
        historyOpen = true
        // Clears any earlier missing-photo message, so reopening the sheet starts without it.
        historyMessage.value = null
        scope.launch {
            // Always reloads from offset 0, replacing whatever list the sheet showed before it was
            // closed.
            historyItems.value = container.localHistory.page(owner, 0)
            badgeCount.intValue = container.localHistory.count(owner)
        }
    }

    // Appends the next page after the entries already shown.
    fun loadMore() {
        // Without a first page there is no offset to continue from, so the call is ignored.
        val shown = historyItems.value ?: return
        scope.launch {
            // The offset is the count already shown. With 20 entries on screen it asks for
            // page(owner, 20) and appends the result to those 20.
            historyItems.value = shown + container.localHistory.page(owner, shown.size)
        }
    }

    // onUploadFeedback answers UploadOutcome.Refused when the live capture has no record id yet.
    CaptureScreen(
        state = state,
        onPickPhoto = { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        onShutter = {
            scope.launch { AppRootCaptureLauncher(holder, shapePref, session, context, container)() }
        },
        onRetry = { scope.launch { holder.retry() } },
        onContinue = holder::reset,
        onLogout = { scope.launch { container.signOut() } },
        onOpenSettings = context::openAppSettings,
        shape = shapePref.value,
        onShapeChange = { scope.launch { AppRootSelectShape(container, it)() } },
        cameraGranted = cameraGranted,
        language = language,
        onLanguageSelect = { scope.launch { container.selectLanguage(it) } },
        theme = theme,
        onThemeSelect = { scope.launch { selectTheme(container, it) } },
        mode = modePref.value,
        onModeSelect = { scope.launch { useProcessingMode(container, it) } },
        // Feedback applies to the live capture only once it has a record id.
        saveFeedback = { rating, text ->
            doneRecordId?.let { scope.launch { saveFeedback(container, it, rating, text) } }
        },
        sendFeedback = {
            val id = doneRecordId
                ?: return@CaptureScreen UploadOutcome.Refused
            container.sendFeedback(id)
        },
        saveConf = { id, conf ->
            scope.launch { saveConfidence(container, id, conf) }
        },
        onSave = export.onSave,
        onShare = export.onShare,
        exportMessage = export.message,
        onOpenHistory = ::openHistory,
        historyCount = badgeCount.intValue,
        license = license,
        update = updateState,
        onUpdate = onUpdate,
        onUpdateDismiss = onUpdateDismiss,
        offline = offline,
        onOfflineRetry = onOfflineRetry,
        onOfflineDismiss = onOfflineDismiss,
        about = about,
        onCheckUpdates = onCheckUpdates,
        viewfinder = {
            // Live preview; tap-to-focus only while the capture is idle.
            TapToFocus(
                state == CaptureState.Idle,
                session::focusAt,
                Modifier.fillMaxSize(),
            ) {
                Viewfinder(session = session, modifier = Modifier.fillMaxSize())
            }
        },
    )

    // Offer to download the offline models when an offer is pending.
    val offer = container.offlineModels.offer.collectAsState().value
    // The sheet is composed only while the offline models expose a pending offer. Dismissing
    // through onNotNow is expected to clear it.
    if (offer != null) {
        OfflineOfferSheet(
            offer = offer,
            onDownload = { scope.launch { acceptOfflineModels(container) } },
            onNotNow = container.offlineModels::dismiss,
        )
    }

    // The sheet gets the loaded entries (possibly null before the first page arrives), the badge
    // count, the open, load-more and close callbacks, and the current message.
    if (historyOpen) {
        HistorySheet(
            historyItems.value,
            badgeCount.intValue,
            { item ->
                historyMessage.value = null
                scope.launch {
                    val run = container.localHistory.get(item.id)
                    // A missing run or a run without a photo keeps the sheet open and shows the
                    // missing-photo text.
                    if (run?.photo == null) {
                        historyMessage.value = photoMissingMessage
                    } else {
                        // Setting the run and closing the sheet makes the next composition take
                        // the stored-run branch above.
                        openRun.value = run
                        historyOpen = false
                    }
                }
            },
            ::loadMore,
            { historyOpen = false },
            historyMessage.value,
        )
    }
}
