package com.welralor.link

/** Referrer key carrying the link token. */
const val REFERRER_KEY = "zlink"

private const val PATH_PREFIX = "/l/"

/**
 * Extracts the token in a `/l/{token}` URL path, ignoring query string and fragment.
 * Returns null when the URL is empty, has no `/l/` path, or the token is empty.
 */
fun linkTokenFromUrl(url: String?): String? {
    if (url.isNullOrEmpty()) return null
    // Fragment is cut before query so a "?" inside the fragment cannot truncate the path.
    val path = url.substringBefore('#').substringBefore('?')
    val idx = path.indexOf(PATH_PREFIX)
    if (idx < 0) return null
    // Only the first "/l/" counts, and the token stops at the next slash: "/a/l/tok/x" gives
    // "tok", while "/l//x" yields an empty token and so null.
    val token = path.substring(idx + PATH_PREFIX.length).substringBefore('/')
    return token.ifEmpty { null }
}

/**
 * Extracts the token from a referrer string such as "zlink=tok&utm_source=...".
 * Percent-encoded "=" are normalized first. Returns null if [REFERRER_KEY] is absent or empty.
 */
fun linkTokenFromReferrer(referrer: String?): String? {
    if (referrer.isNullOrEmpty()) return null
    // Only "=" is decoded; other escapes stay, so "zlink%3Dab%26c" gives "ab%26c".
    val normalized = referrer.replace("%3D", "=").replace("%3d", "=")
    return normalized.split('&')
        .firstOrNull { it.startsWith("$REFERRER_KEY=") }
        ?.substringAfter('=')
        ?.substringBefore('&')
        ?.ifEmpty { null }
}
