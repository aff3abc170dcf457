// Part of the stand-in for the app's server (see StandInServer.kt): reads the
// multipart/form-data bodies the app sends to POST /detect and POST /detections/import
// (ktor's MultiPartFormDataContent in data/api/RemoteDetectionEngine.kt and ImportRepository.kt).
package com.zallavan.stubs

/** One form field: its name, its file name if it has one, its content type and bytes. */
internal class FormPart(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    fun text(): String = bytes.decodeToString()
}

internal object Multipart {
    /** The boundary of a `multipart/form-data; boundary=...` content type, or null for any other type. */
    fun boundary(contentType: String?): String? {
        if (contentType == null || !contentType.trim().startsWith("multipart/form-data", ignoreCase = true)) return null
        return contentType.split(';').map { it.trim() }
            .firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
            ?.substringAfter('=')?.trim('"')?.takeIf { it.isNotEmpty() }
    }

    /** The parts of [body], in order; a part without a name is skipped. */
    fun parse(body: ByteArray, boundary: String): List<FormPart> {
        // Each delimiter is CRLF "--" boundary; the body's first one has no CRLF before it,
        // so one is put in front.
        val data = "\r\n".toByteArray() + body
        val delimiter = "\r\n--$boundary".toByteArray()
        val parts = ArrayList<FormPart>()
        var at = indexOf(data, delimiter, 0)
        while (at >= 0) {
            val start = at + delimiter.size
            // "--" after a delimiter closes the body.
            if (start + 1 < data.size && data[start] == '-'.code.toByte() && data[start + 1] == '-'.code.toByte()) break
            val next = indexOf(data, delimiter, start)
            if (next < 0) break
            part(data.copyOfRange(start, next))?.let(parts::add)
            at = next
        }
        return parts
    }

    private fun part(raw: ByteArray): FormPart? {
        // raw = [transport padding] CRLF headers CRLF CRLF content
        val headerStart = indexOf(raw, "\r\n".toByteArray(), 0).takeIf { it >= 0 }?.plus(2) ?: return null
        val headerEnd = indexOf(raw, "\r\n\r\n".toByteArray(), headerStart - 2)
        // No header block at all means no name, so the part is skipped.
        if (headerEnd < headerStart) return null
        val headers = raw.copyOfRange(headerStart, headerEnd).decodeToString().split("\r\n")
        var name: String? = null
        var fileName: String? = null
        var contentType: String? = null
        for (line in headers) {
            val key = line.substringBefore(':').trim()
            val value = line.substringAfter(':', "").trim()
            when {
                key.equals("Content-Disposition", ignoreCase = true) ->
                    for (param in value.split(';').map { it.trim() }) {
                        val pName = param.substringBefore('=').trim().lowercase()
                        val pValue = param.substringAfter('=', "").trim().trim('"')
                        if (pName == "name") name = pValue
                        if (pName == "filename") fileName = pValue
                    }
                key.equals("Content-Type", ignoreCase = true) -> contentType = value
            }
        }
        return FormPart(name ?: return null, fileName, contentType, raw.copyOfRange(headerEnd + 4, raw.size))
    }

    private fun indexOf(data: ByteArray, needle: ByteArray, from: Int): Int {
        if (from < 0) return -1
        outer@ for (i in from..data.size - needle.size) {
            for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
