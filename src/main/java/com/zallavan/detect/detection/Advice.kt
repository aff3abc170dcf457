package com.zallavan.detect.detection

/**
 * Why a shot — or a detection — falls short of counting reliably. Carried as data, never as
 * display text.
 */
enum class Advice {
    /** Below a usable brightness — the model can't see the boxes' edges. */
    TOO_DARK,

    /** So bright that objects wash out and contours disappear. */
    TOO_BRIGHT,

    /** Too blurry to trust the outlines. */
    BLURRY,

    /** Farther than this build can resolve. */
    TOO_FAR,

    /** So flat that object outlines can't be distinguished. */
    LOW_CONTRAST,

    /** Boxes were found, but with too little confidence to count on. */
    LOW_CONFIDENCE,
}
