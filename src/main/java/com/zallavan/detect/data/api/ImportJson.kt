package com.zallavan.detect.data.api

import kotlinx.serialization.json.Json

/** JSON format used to encode the upload payload. */
internal val json = Json
