/*
 * Makes the same call as saveConfidence, forwarding the id and confidence to the container's
 * saveConf.
 */
package com.zallavan.detect

suspend fun saveRecordConfidence(container: AppContainer, id: String, conf: Float) {
    container.saveConf(id, conf)
}
