package com.zallavan.detect.models

import com.zallavan.detect.data.api.RemoteModel

/** What the set needs against what the device will give up. */
data class ModelSpace(val needed: Long, val free: Long) {
    val enough: Boolean get() = free >= needed
}

private const val HEADROOM = 0.10

/**
 * What still has to travel for [models] to exist on this device, plus a
 * margin of headroom. A partial that is bigger than what it describes cannot
 * be resumed, so it counts as nothing and gets thrown away when the download
 * starts.
 */
fun spaceFor(
    models: List<RemoteModel>,
    onDisk: (RemoteModel) -> Long,
    free: Long,
): ModelSpace {
    val missing = models.sumOf { model ->
        val kept = onDisk(model).takeIf { it in 0..model.size } ?: 0L
        model.size - kept
    }
    return ModelSpace(
        needed = if (missing <= 0) 0L else (missing * (1 + HEADROOM)).toLong(),
        free = free,
    )
}
