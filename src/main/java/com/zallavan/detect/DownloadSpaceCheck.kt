package com.zallavan.detect

import com.zallavan.detect.models.ModelStore

// Free space left in the model store.
private class DownloadSpaceCheck(private val store: ModelStore) : () -> Long {
    /**
     * Same query as ModelStoreSpace; read fresh on every call, never cached.
     */
    override fun invoke(): Long = store.usableSpace()
}
