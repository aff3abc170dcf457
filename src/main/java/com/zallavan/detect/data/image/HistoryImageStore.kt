package com.zallavan.detect.data.image

import java.io.File
import java.io.IOException

/**
 * Keeps history images as plain files in one directory, one `<recordId>.jpg`
 * per record, so [write], [replace] and [delete] stay obvious and contained.
 *
 * A failed filesystem call is reported as a bool or an absent value and never
 * thrown.
 */
class HistoryImageStore(private val root: File) {

    /** Writes [bytes] as `<recordId>.jpg` and returns the filename the record should store. */
    fun write(recordId: String, bytes: ByteArray): String? {
        val name = "$recordId.jpg"
        // The record id is checked as part of the full name, since an id with a separator would
        // otherwise escape root.
        if (!isPlainName(name)) return null
        return try {
            // The mkdirs result is ignored; if the directory is still missing, writeBytes throws
            // and the catch below returns null.
            root.mkdirs()
            File(root, name).writeBytes(bytes)
            name
        } catch (_: IOException) {
            null
        } catch (_: SecurityException) {
            null
        }
    }

    /**
     * The file for [name], or null when it was never written or no longer
     * exists.
     */
    fun file(name: String): File? {
        if (!isPlainName(name)) return null
        return File(root, name).takeIf(File::isFile)
    }

    /**
     * Replaces [name] in place via a `.tmp` sibling renamed over it, so a
     * reader never sees a half-written file.
     */
    fun replace(name: String, bytes: ByteArray): Boolean {
        if (!isPlainName(name)) return false
        val target = File(root, name)
        // Replace only updates an existing file and never creates one; use write for that.
        if (!target.isFile) return false

        // The temp file sits in the same directory, so the rename stays within one filesystem.
        val temp = File(root, "$name.tmp")
        return try {
            temp.writeBytes(bytes)
            // renameTo reports failure as false rather than throwing, so the temp file is removed
            // here too and never left behind.
            val replaced = temp.renameTo(target)
            if (!replaced) temp.delete()
            replaced
        } catch (_: IOException) {
            temp.delete()
            false
        } catch (_: SecurityException) {
            temp.delete()
            false
        }
    }

    /** Removes [name], ignoring any failure. */
    fun delete(name: String) {
        if (!isPlainName(name)) return
        // runCatching also absorbs a SecurityException; a false result from delete is ignored as
        // well.
        runCatching { File(root, name).delete() }
    }

    /**
     * A name that smuggles in a path separator must never be allowed to
     * resolve outside [root].
     */
    private fun isPlainName(name: String): Boolean =
        name.isNotEmpty() &&
            name.none { it == '/' || it == File.separatorChar } &&
            name != "." && name != ".."
}
