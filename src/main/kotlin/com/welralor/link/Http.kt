package com.welralor.link

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends one request and returns its status and body text; from 400 on the body is the error
 * stream's, empty when there is none. The I/O runs on [Dispatchers.IO], off the caller's thread.
 */
internal suspend fun httpJson(
    method: String,
    url: String,
    headers: Map<String, String>,
    body: String?,
): HttpResult = withContext(Dispatchers.IO) {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = method
        headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        // Reading responseCode sends the request. The status then picks the stream, because
        // inputStream throws for 400 and above.
        val status = conn.responseCode
        val stream = if (status >= 400) conn.errorStream else conn.inputStream
        // errorStream is null when the error response has no body, which gives "".
        HttpResult(status, stream?.use { it.readBytes().decodeToString() } ?: "")
    } finally {
        // The connection is disconnected even when an I/O error propagates out of the try block.
        conn.disconnect()
    }
}
