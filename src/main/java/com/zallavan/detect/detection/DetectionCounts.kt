package com.zallavan.detect.detection

/** Boxes at/above [threshold], with nested boxes suppressed. */
fun DetectionResult.visibleBoxes(threshold: Float): List<DetectionBox> = boxes.visibleBoxes(threshold)

/** Objects counted at [threshold]. */
fun DetectionResult.countAbove(threshold: Float): Int = visibleBoxes(threshold).size

/** Group boxes by class with counts, highest count first then alphabetical. */
fun List<DetectionBox>.perClass(): List<DetectionObject> =
    groupingBy { it.cls }
        .eachCount()
        .map { DetectionObject(it.key, it.value) }
        .sortedWith(compareByDescending<DetectionObject> { it.count }.thenBy { it.cls })
