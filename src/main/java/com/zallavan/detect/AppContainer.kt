package com.zallavan.detect

import android.content.Context
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.zallavan.detect.data.api.AuthRepository
import com.zallavan.detect.data.api.DetectionsRepository
import com.zallavan.detect.data.api.DiagnosticsApi
import com.zallavan.detect.data.api.FeedbackRepository
import com.zallavan.detect.data.api.ImportRepository
import com.zallavan.detect.data.api.Language
import com.zallavan.detect.data.api.LanguagePreference
import com.zallavan.detect.data.api.LicenseApi
import com.zallavan.detect.data.api.ModelApi
import com.zallavan.detect.data.api.ProcessingModePreference
import com.zallavan.detect.data.api.RemoteDetectionEngine
import com.zallavan.detect.data.api.ServerAddress
import com.zallavan.detect.data.api.ShapePreference
import com.zallavan.detect.data.api.SwitchingDetectionEngine
import com.zallavan.detect.data.api.ThemePreference
import com.zallavan.detect.data.api.UpdateApi
import com.zallavan.detect.data.api.UploadOutcome
import com.zallavan.detect.data.api.createHttpClient
import com.zallavan.detect.data.db.LocalHistoryRepository
import com.zallavan.detect.data.db.localHistory
import com.zallavan.detect.data.image.AndroidJpegCodec
import com.zallavan.detect.data.image.JpegDownscaler
import com.zallavan.detect.data.image.LumaDecoder
import com.zallavan.detect.data.image.PhotoLoader
import com.zallavan.detect.data.license.AndroidDeviceClock
import com.zallavan.detect.data.license.LicenseRepository
import com.zallavan.detect.data.license.LICENSE_PUBLIC_KEY_PEM
import com.zallavan.detect.data.license.LicenseToken
import com.zallavan.detect.data.license.TrustedClock
import com.zallavan.detect.data.local.AndroidModelInputCodec
import com.zallavan.detect.data.local.LocalDetectionEngine
import com.zallavan.detect.data.local.OnnxRunner
import com.zallavan.detect.data.local.SingleModelRunners
import com.zallavan.detect.data.secure.KeystoreSecureStore
import com.zallavan.detect.data.secure.SecureStore
import com.zallavan.detect.detection.DetectionBox
import com.zallavan.detect.detection.DetectionEngine
import com.zallavan.detect.detection.DetectionResult
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.Shape
import com.zallavan.detect.detection.logLine
import com.zallavan.detect.detection.modelInputFloats
import com.zallavan.detect.detection.photoQuality
import com.zallavan.detect.detection.PhotoQuality
import com.zallavan.detect.detection.sharpnessRegion
import com.zallavan.detect.detection.visibleBoxes
import com.zallavan.detect.diagnostics.Diagnostics
import com.zallavan.detect.diagnostics.DiagnosticsUploader
import com.zallavan.detect.diagnostics.FaultKind
import com.zallavan.detect.models.ModelDownloader
import com.zallavan.detect.models.ModelStore
import com.zallavan.detect.models.OfflineModels
import com.zallavan.detect.models.modelFile
import com.zallavan.detect.update.UpdateChecker
import com.zallavan.detect.update.UpdateDownloader
import com.zallavan.detect.update.UpdateInstaller
import com.zallavan.detect.update.Updates
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The mobile app's composition root. It builds the repositories once and hands them out.
 */
class AppContainer(
    context: Context,
    baseUrlDefault: String = "https://app.example",
) {
    /**
     * DataStore allows only one active instance per file in a process, so this container must be
     * built once.
     */
    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        produceFile = { context.preferencesDataStoreFile(PREFERENCES_NAME) },
    )

    val secureStore: SecureStore = KeystoreSecureStore(dataStore)

    // Licence tokens are verified against this pinned public key.
    val licenseRepository: LicenseRepository = LicenseRepository(
        store = secureStore,
        clock = TrustedClock(store = secureStore, device = AndroidDeviceClock(context)),
        publicKey = LicenseToken.publicKeyFrom(LICENSE_PUBLIC_KEY_PEM),
    )

    val serverAddress: ServerAddress = ServerAddress(dataStore, baseUrlDefault)
    val shapePreference: ShapePreference = ShapePreference(dataStore)
    val languagePreference: LanguagePreference = LanguagePreference(dataStore)
    val themePreference: ThemePreference = ThemePreference(dataStore)
    val processingModePreference: ProcessingModePreference = ProcessingModePreference(dataStore)

    /**
     * One buffer slot lets an emit return without waiting on a slow collector. With no replay, an
     * emission made while nobody collects is dropped, so a later subscriber never sees an earlier
     * revocation.
     */
    private val _sessionRevoked = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Fires when the session ends: on sign-out or when the server refuses the session. */
    val sessionRevoked: SharedFlow<Unit> = _sessionRevoked.asSharedFlow()

    /**
     * The token is read through a lambda rather than captured here, so sign-in and sign-out take
     * effect without rebuilding the client.
     */
    val httpClient: HttpClient = createHttpClient(
        engine = OkHttp.create(),
        tokenProvider = { secureStore.get("session_token") },
    )

    private fun modelName(shape: Shape): String? = modelFile(shape, modelStore)?.name

    /**
     * Measures the photo's brightness, contrast and sharpness on a background thread and judges it
     * against the boxes visible at the suggested threshold; null when the photo cannot be decoded.
     */
    suspend fun measurePhotoQuality(
        photo: ByteArray,
        boxes: List<DetectionBox>,
        suggestedConf: Float,
    ): PhotoQuality? =
        withContext(Dispatchers.Default) {
            // Undecodable bytes give null rather than a quality judged on nothing.
            val image = lumaDecoder.decode(photo) ?: return@withContext null
            val visible = boxes.visibleBoxes(suggestedConf)
            val quality =
                boxes.photoQuality(
                    suggestedConf,
                    image.meanBrightness(),
                    image.contrast(),
                    image.varianceOfLaplacian(sharpnessRegion(visible, image.width, image.height)),
                )
            Diagnostics.trace("PhotoQuality", quality.logLine())
            quality
        }

    /**
     * The base URL is a lambda, so a changed server address applies to the next call.
     */
    val authRepository: AuthRepository = AuthRepository(
        client = httpClient,
        secureStore = secureStore,
        baseUrl = { serverAddress.current() },
        onUnauthorized = { _sessionRevoked.emit(Unit) },
    )

    private val remoteDetectionEngine = RemoteDetectionEngine(
        client = httpClient,
        secureStore = secureStore,
        baseUrl = { serverAddress.current() },
        onUnauthorized = { _sessionRevoked.emit(Unit) },
        onUnlicensed = { refreshLicense() },
    )

    val modelStore: ModelStore = ModelStore(File(context.filesDir, "models"))
    private val modelApi = ModelApi(httpClient) { serverAddress.current() }
    val offlineModels: OfflineModels =
        OfflineModels(
            store = modelStore,
            latest = modelApi::latest,
            free = modelStore::usableSpace,
            select = processingModePreference::select,
            fetch =
                ModelDownloader(modelStore, modelStore::usableSpace, modelApi::download)::fetch,
        )
    /**
     * The lambda gives null when no model file exists for the shape, and no runner is then built.
     */
    private val modelRunners =
        SingleModelRunners { shape ->
            modelFile(shape, modelStore)?.let { OnnxRunner(context.applicationContext, file = it) }
        }
    // One thread, shared by the detection engine and the warm-up.
    private val inferenceDispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "offline-inference") }.asCoroutineDispatcher()
    private val localDetectionEngine: DetectionEngine =
        LocalDetectionEngine(
            runners = modelRunners::get,
            input = AndroidModelInputCodec(),
            dispatcher = inferenceDispatcher,
            onStage = { stage, ms -> Diagnostics.trace("OfflineTiming", "$stage: $ms ms") },
        )

    // Decodes photos to luminance for the quality check.
    private val lumaDecoder = LumaDecoder()

    // Warms the runner for the picked shape while offline mode is on and lets it go otherwise;
    // both run on the inference thread, queued with the detections.
    private val warmUpScope = CoroutineScope(SupervisorJob() + inferenceDispatcher)

    /**
     * Property initialisers and init blocks run in textual order, so this collector starts before
     * the members declared below it are set.
     */
    init {
        warmUpScope.launch {
            // distinctUntilChanged keeps a repeated (mode, shape) pair from reloading or releasing
            // the runner again.
            combine(processingModePreference.mode, shapePreference.shape, ::Pair)
                .distinctUntilChanged()
                .collect { (mode, shape) ->
                    if (mode == ProcessingMode.OFFLINE) warmUp(shape) else release("switched to online")
                }
        }
    }

    /**
     * This is touched only from warmUpScope, whose single thread keeps reads and writes in order.
     */
    private var warmedShape: Shape? = null

    /**
     * Released through the warm-up scope so the release waits behind any queued warm-up or
     * detection on the inference thread, instead of closing a runner mid-run.
     */
    fun releaseOfflineModel() {
        warmUpScope.launch { release("system asked") }
    }

    internal fun release(why: String) {
        // This is cleared even when nothing is loaded, so the next warm-up for any shape loads the
        // runner again.
        warmedShape = null
        if (!modelRunners.isLoaded) return
        modelRunners.close()
        Diagnostics.trace("OfflineTiming", "offline model released ($why)")
    }

    // Runs one empty frame through the runner so the first real photo finds it ready.
    internal fun warmUp(shape: Shape) {
        // The same shape already ran through the runner, so no second empty frame is needed.
        if (warmedShape == shape) return
        try {
            // Null when no model file exists for this shape, and then nothing is warmed.
            val runner = modelRunners.get(shape) ?: return
            // allocateDirect zero-fills, so this is the empty frame, sized in bytes as float count
            // times Float.SIZE_BYTES.
            val input =
                ByteBuffer
                    .allocateDirect(runner.inputSize.modelInputFloats() * Float.SIZE_BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
            runner.run(input)
            // Set only after a successful run, so a failed warm-up is tried again when the mode or
            // shape next changes.
            warmedShape = shape
            Diagnostics.trace("OfflineTiming", "warm-up done for ${shape.wire}")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            Diagnostics.fault(FaultKind.MODEL, "warm-up failed", failure)
        } catch (failure: OutOfMemoryError) {
            Diagnostics.fault(FaultKind.MODEL, "warm-up out of memory", failure)
        }
    }

    // Picks the remote or the on-device engine by the current processing mode.
    val detectionEngine: DetectionEngine =
        SwitchingDetectionEngine(
            mode = { processingModePreference.current() },
            online = remoteDetectionEngine,
            offline = localDetectionEngine,
        )

    val feedbackRepository: FeedbackRepository =
        FeedbackRepository(httpClient) { serverAddress.current() }

    private val licenseApi: LicenseApi = LicenseApi(httpClient) { serverAddress.current() }

    private val diagnosticsApi: DiagnosticsApi = DiagnosticsApi(httpClient) { serverAddress.current() }

    // Only available when the application keeps a diagnostics journal.
    private val diagnosticsUploader: DiagnosticsUploader? =
        (context.applicationContext as? StackCountApp)?.journal?.let { journal ->
            DiagnosticsUploader(
                journal,
                diagnosticsApi::send,
                File(context.filesDir, "diagnostics/sent-at"),
                device = "${Build.MANUFACTURER} ${Build.MODEL}",
                android = Build.VERSION.RELEASE,
            )
        }

    suspend fun sendDiagnostics() {
        diagnosticsUploader?.sendPending()
    }

    private val updateApi: UpdateApi = UpdateApi(httpClient) { serverAddress.current() }
    private val updateInstaller = UpdateInstaller(context)

    val updates: Updates =
        Updates(
            checker = UpdateChecker(installedVersionCode = BuildConfig.VERSION_CODE, latest = updateApi::latest),
            download = UpdateDownloader(File(context.cacheDir, "update"), updateApi::download)::fetch,
            allowed = updateInstaller::canInstall,
            requestPermission = { context.startActivity(updateInstaller.permissionIntent()) },
            install = updateInstaller::install,
        )

    private val importRepository: ImportRepository = ImportRepository(httpClient) { serverAddress.current() }
    val detectionsRepository: DetectionsRepository =
        DetectionsRepository(httpClient) { serverAddress.current() }

    /** On-device detection history. */
    val localHistory: LocalHistoryRepository = localHistory(context)

    val photoLoader: PhotoLoader = PhotoLoader(context.contentResolver, JpegDownscaler(AndroidJpegCodec()))

    suspend fun selectLanguage(language: Language) {
        languagePreference.select(language)
        // The pick is also sent to the server.
        authRepository.setLanguage(language.code)
    }

    /** Signs out and announces the ended session. */
    suspend fun signOut() {
        // Logout runs before the emission, so subscribers reacting to it already see the
        // signed-out state.
        authRepository.logout()
        _sessionRevoked.emit(Unit)
    }

    /**
     * Fetches a fresh licence for the signed-in user and hands it to the licence repository; false when
     * nobody is signed in or no licence came back.
     */
    suspend fun refreshLicense(): Boolean {
        // With nobody signed in this returns false without a network call.
        val username = secureStore.get("session_username") ?: return false
        val token = licenseApi.fetch() ?: return false
        return licenseRepository.accept(token, username)
    }

    /**
     * Sends one saved detection's feedback. A detection that was never uploaded is uploaded first, and the
     * record is then marked uploaded and its feedback sent; otherwise only the feedback is sent. Refused
     * when the record or its feedback is missing, PhotoGone when the photo to upload is.
     */
    suspend fun sendFeedback(recordId: String): UploadOutcome {
        val saved = localHistory.get(recordId) ?: return UploadOutcome.Refused
        val feedback = saved.feedback ?: return UploadOutcome.Refused

        // The returns inside run leave sendFeedback itself, so the feedback put below is reached
        // only for a record that already had a remote id.
        val remoteId =
            saved.remoteId ?: run {
                val photo = saved.photo ?: return UploadOutcome.PhotoGone
                val outcome = importRepository.upload(saved, photo, modelName(saved.result.shape))
                // Any outcome other than Uploaded is passed back with the record left unmarked, so
                // a later call tries the upload again.
                if (outcome !is UploadOutcome.Uploaded) return outcome
                val now = System.currentTimeMillis()
                localHistory.markUploaded(recordId, outcome.remoteId, now)
                // The upload carries the rating as well: there is nothing left to send.
                localHistory.markFeedbackSent(recordId, now)
                return outcome
            }
        val outcome = feedbackRepository.put(remoteId, feedback.rating, feedback.comment)
        // Feedback is marked sent only on Uploaded, so any other outcome leaves it pending for a
        // retry.
        if (outcome is UploadOutcome.Uploaded) localHistory.markFeedbackSent(recordId, System.currentTimeMillis())
        return outcome
    }

    /**
     * Stores the threshold in the local history, and on the server too when the entry has been uploaded.
     */
    suspend fun saveConf(recordId: String, conf: Float) {
        // The local value is written first, so it stays stored when the entry has no remote id or
        // the server call fails.
        localHistory.setConf(recordId, conf)
        val entry = localHistory.get(recordId) ?: return
        val remote = entry.remoteId ?: return
        detectionsRepository.putConf(remote, conf)
    }

    /**
     * Saves a result to the on-device history, after a licence checkpoint.
     */
    suspend fun saveToHistory(
        owner: String,
        photo: ByteArray,
        result: DetectionResult,
    ): String? {
        // The checkpoint runs before anything is written to the history.
        licenseRepository.checkpoint()
        // Only on-device runs report an inference time.
        val mode = if (result.inferenceMs != null) ProcessingMode.OFFLINE else ProcessingMode.ONLINE
        return localHistory.save(owner, photo, result, mode)
    }

    private companion object {
        const val PREFERENCES_NAME = "stackcount"
    }
}
