package com.welralor.link

/**
 * Supplies the bearer token used for link requests.
 */
fun interface AccessTokenProvider {
    /** Returns the access token, or null when none is available. */
    suspend fun accessToken(forceRefresh: Boolean): String?
}
