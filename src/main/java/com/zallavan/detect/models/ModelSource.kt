package com.zallavan.detect.models

import com.zallavan.detect.detection.Shape
import java.io.File

/** The file in [store] that holds the weights for [shape]; null until every model is ready. */
fun modelFile(shape: Shape, store: ModelStore): File? = store.file(shape)
