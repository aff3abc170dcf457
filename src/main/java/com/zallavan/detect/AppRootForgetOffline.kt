/*
 * Non-suspending callback that passes straight through to the offline models' forget call.
 */
package com.zallavan.detect

import com.zallavan.detect.models.OfflineModels

private class AppRootForgetOffline(
    private val models: OfflineModels,
) : () -> Unit {
    override fun invoke() = models.forget()
}
