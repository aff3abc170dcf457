package com.zallavan.detect.ui.review

/** The two review views. */
enum class CanvasView { ORIGINAL, ANNOTATED }
