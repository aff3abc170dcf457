package com.zallavan.detect

import com.zallavan.detect.models.ModelStore

// Free space left in the model store.
private class ModelStoreSpace(private val store: ModelStore) : () -> Long {
    /**
     * Queried anew on every invoke; the value is never cached here.
     */
    override fun invoke(): Long = store.usableSpace()
}
