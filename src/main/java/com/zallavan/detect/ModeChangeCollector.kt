/*
 * Reacts to each emitted pair of processing mode and shape by warming up the container for that
 * shape in offline mode, or releasing it otherwise.
 */
package com.zallavan.detect

import com.zallavan.detect.detection.ProcessingMode
import com.zallavan.detect.detection.Shape
import kotlinx.coroutines.flow.FlowCollector

internal class ModeChangeCollector(
    private val container: AppContainer,
) : FlowCollector<Pair<ProcessingMode, Shape>> {
    override suspend fun emit(value: Pair<ProcessingMode, Shape>) {
        val (mode, shape) = value
        // Any mode other than OFFLINE triggers release, with the argument "online".
        if (mode == ProcessingMode.OFFLINE) container.warmUp(shape) else container.release("online")
    }
}
