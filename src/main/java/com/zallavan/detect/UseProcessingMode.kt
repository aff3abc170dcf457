/*
 * Tells the offline models holder which processing mode is wanted, through wants.
 */
package com.zallavan.detect

import com.zallavan.detect.detection.ProcessingMode

suspend fun useProcessingMode(container: AppContainer, mode: ProcessingMode) {
    container.offlineModels.wants(mode)
}
