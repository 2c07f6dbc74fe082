package com.welralor.link

import kotlinx.serialization.Serializable

/**
 * A created link: [token] identifies it, [url] is its shareable address.
 */
@Serializable
data class CreatedLink(
    val token: String,
    val url: String,
)
