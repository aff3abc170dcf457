/*
 * Fixes one shape at construction, and every invoke passes it to select on the container's shape
 * preference.
 */
package com.zallavan.detect

import com.zallavan.detect.detection.Shape

internal class AppRootSelectShape(
    private val container: AppContainer,
    private val shape: Shape,
) {
    suspend operator fun invoke() = container.shapePreference.select(shape)
}
