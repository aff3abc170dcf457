/*
 * Forwards an id and its confidence to the container's saveConf, unchanged.
 */
package com.zallavan.detect

suspend fun saveConfidence(container: AppContainer, id: String, conf: Float) {
    container.saveConf(id, conf)
}
