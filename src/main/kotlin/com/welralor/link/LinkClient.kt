/*
 * Sends JSON requests to the link service to create, resolve and revoke links. Each public method
 * builds a path and hands it to call, which adds the app id and a bearer token and retries once
 * with a fresh token on 401. It then passes the result to throwUnlessOk, which turns any non-2xx
 * status into a LinkException, and finally decodes the body.
 */
package com.welralor.link

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

private val EMPTY_PAYLOAD = JsonObject(emptyMap())

/**
 * Client for the link service.
 */
class LinkClient(
    internal val baseUrl: String,
    internal val appId: String,
    private val tokens: AccessTokenProvider,
) {
    // Unknown response fields are skipped, and properties left at their defaults or set to null
    // are omitted from request bodies.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }

    /**
     * Creates a link.
     */
    suspend fun create(
        kind: String,
        preview: LinkPreview,
        payload: JsonObject = EMPTY_PAYLOAD,
        maxUses: Int? = null,
        expiresInSeconds: Int? = null,
    ): CreatedLink {
        val bodyText = json.encodeToString(
            CreateRequestDto.serializer(),
            CreateRequestDto(appId, kind, payload, preview, maxUses, expiresInSeconds),
        )
        // The same bodyText is sent again if call retries after a 401.
        val res = call("POST", "/link/v1/links", bodyText)
        throwUnlessOk(res)
        return json.decodeFromString(CreatedLink.serializer(), res.body)
    }

    /**
     * Resolves a link's public view.
     */
    suspend fun resolve(token: String): ResolvedLink {
        // Encoding the token keeps characters like '/' or '?' from changing the URL path.
        val res = call("GET", "/link/v1/links/${token.encodePathSegment()}", null)
        throwUnlessOk(res)
        return json.decodeFromString(ResolvedLink.serializer(), res.body)
    }

    /** Revokes a link. */
    suspend fun revoke(token: String) {
        val res = call("DELETE", "/link/v1/links/${token.encodePathSegment()}", null)
        throwUnlessOk(res)
    }

    // ---- internals ----------------------------------------------------------

    private suspend fun call(method: String, path: String, body: String?): HttpResult {
        // The first attempt passes false to the provider; only a 401 leads to a second token
        // request with true.
        val first = httpJson(method, baseUrl + path, headers(tokens.accessToken(false)), body)
        // 401 -> refresh once
        return if (first.status == 401) {
            // Whatever status the retry returns is passed on, so a second 401 still reaches
            // throwUnlessOk.
            httpJson(method, baseUrl + path, headers(tokens.accessToken(true)), body)
        } else {
            first
        }
    }

    // A null token (none available) leaves the authorization header out.
    private fun headers(accessToken: String?): Map<String, String> = listOfNotNull(
        "content-type" to "application/json",
        "x-app-id" to appId,
        accessToken?.let { "authorization" to "Bearer $it" },
    ).toMap()

    private fun throwUnlessOk(res: HttpResult) {
        if (res.status in 200..299) return
        // A body that is not an error envelope, such as an empty body or HTML, becomes null, so
        // the fallbacks below apply, e.g. code "http_503".
        val envelope = try {
            json.decodeFromString(ErrorEnvelopeDto.serializer(), res.body)
        } catch (_: Throwable) {
            null
        }
        throw LinkException(
            status = res.status,
            code = envelope?.error?.code ?: "http_${res.status}",
            message = envelope?.error?.message ?: "Request failed with ${res.status}",
            appId = envelope?.error?.app_id,
        )
    }

    private inline fun <reified T> parseOrThrow(res: HttpResult): T {
        throwUnlessOk(res)
        return json.decodeFromString<T>(res.body)
    }

    /** Percent-encode a path segment (RFC 3986 unreserved set). */
    private fun String.encodePathSegment(): String {
        val sb = StringBuilder()
        for (b in encodeToByteArray()) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so 'é' (bytes C3 A9) becomes
            // "%C3%A9".
            val c = b.toInt() and 0xFF
            val ch = c.toChar()
            val unreserved = ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' ||
                ch == '-' || ch == '_' || ch == '.' || ch == '~'
            if (unreserved) {
                sb.append(ch)
            } else {
                // padStart keeps two hex digits, so byte 0x0A becomes "%0A" rather than "%A".
                sb.append('%').append(c.toString(16).uppercase().padStart(2, '0'))
            }
        }
        return sb.toString()
    }
}
