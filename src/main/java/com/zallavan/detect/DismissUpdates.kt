/*
 * Non-suspending wrapper that forwards a dismiss request straight to the given Updates.
 */
package com.zallavan.detect

import com.zallavan.detect.update.Updates

internal fun dismissUpdates(updates: Updates) {
    updates.dismiss()
}
