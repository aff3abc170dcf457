package com.zallavan.detect.review

import com.zallavan.stubs.StandInServer

/** A field of the stand-in's stored detection [id], read to see what the app sent it. */
fun StandInServer.detectionField(id: String, name: String): Any? {
    fun Any.field(field: String) = javaClass.getDeclaredField(field).apply { isAccessible = true }.get(this)
    val detection = (field("detections") as Map<*, *>)[id] ?: return null
    return detection.field(name)
}
