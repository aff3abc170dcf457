/*
 * Decides when offline processing can be switched on: a ready store selects the mode at once,
 * otherwise the remote catalog is fetched and published as an offer. Accepting that offer
 * downloads the kept catalog, reporting progress through a second flow, and selects offline only
 * after the download reports Done. A saved offline mode without ready models is replaced by online
 * and a new offer.
 */
package com.zallavan.detect.models

import com.zallavan.detect.data.api.RemoteModel
import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.Shape
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Offers the offline models, downloads them on acceptance and switches the processing mode. */
class OfflineModels(
    private val store: ModelStore,
    private val latest: suspend () -> List<RemoteModel>?,
    private val free: () -> Long,
    private val select: suspend (ProcessingMode) -> Unit,
    private val fetch: suspend (List<RemoteModel>, (Float) -> Unit) -> Fetched,
) {

    private val _offer = MutableStateFlow<OfflineOffer?>(null)
    val offer: StateFlow<OfflineOffer?> = _offer.asStateFlow()

    private val _progress = MutableStateFlow<OfflineProgress?>(null)
    val progress: StateFlow<OfflineProgress?> = _progress.asStateFlow()

    /**
     * Catalog kept from the last offer; it is empty when the catalog was unreachable or
     * incomplete, and then accept returns at once.
     */
    @Volatile private var promised: List<RemoteModel> = emptyList()

    suspend fun wants(mode: ProcessingMode) {
        if (mode != ProcessingMode.OFFLINE || store.ready()) select(mode) else ask()
    }

    fun dismiss() {
        _offer.value = null
    }

    suspend fun accept() {
        val catalog = promised.ifEmpty { return }
        _offer.value = null
        _progress.value = OfflineProgress.Downloading(0f)
        val result = fetch(catalog) { share ->
            _progress.value = OfflineProgress.Downloading(share)
        }
        // Done clears progress to null; NoSpace and Failed stay visible until forget clears them.
        _progress.value = when (result) {
            is Fetched.Done -> null
            is Fetched.NoSpace -> OfflineProgress.NoSpace(result.space)
            is Fetched.Failed -> OfflineProgress.Failed
        }
        // Checks the store again, so a Done whose files miss the manifest check does not switch
        // modes.
        if (result is Fetched.Done && store.ready()) select(ProcessingMode.OFFLINE)
    }

    fun forget() {
        _progress.value = null
    }

    /** A saved offline mode without ready models falls back to online and asks again. */
    suspend fun reconcile(saved: ProcessingMode) {
        if (saved != ProcessingMode.OFFLINE || store.ready()) return
        select(ProcessingMode.ONLINE)
        ask()
    }

    private suspend fun ask() {
        // The catalog counts only when its set of shapes equals the required set; a missing or
        // extra shape leads to Unreachable.
        val catalog = latest()?.takeIf { it.map(RemoteModel::shape).toSet() == REQUIRED }
        promised = catalog.orEmpty()
        _offer.value = when (catalog) {
            null -> OfflineOffer.Unreachable
            else -> OfflineOffer.Ready(catalog.sumOf(RemoteModel::size), spaceFor(catalog, { 0L }, free()))
        }
    }

    private companion object {
        val REQUIRED: Set<String> = Shape.entries.map(Shape::wire).toSet()
    }
}
