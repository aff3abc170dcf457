/*
 * Exposes DiagnosticsApi.send as a suspend function of one batch, passing its Boolean result
 * straight through.
 */
package com.zallavan.detect

import com.zallavan.detect.data.api.DiagnosticBatch
import com.zallavan.detect.data.api.DiagnosticsApi

private class DiagnosticBatchSender(private val api: DiagnosticsApi) : suspend (DiagnosticBatch) -> Boolean {
    override suspend fun invoke(batch: DiagnosticBatch) = api.send(batch)
}
