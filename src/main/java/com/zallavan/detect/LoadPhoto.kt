/*
 * Returns whatever the container's photo loader yields for the uri, including null, unchanged.
 */
package com.zallavan.detect

import android.net.Uri

suspend fun loadPhoto(container: AppContainer, uri: Uri): ByteArray? = container.photoLoader.load(uri)
