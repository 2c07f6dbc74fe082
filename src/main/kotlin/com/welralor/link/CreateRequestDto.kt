/*
 * Serializable record of an app id, kind, JSON payload and preview, with two optional integer
 * limits defaulting to null.
 */
package com.welralor.link

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Property names serialize as JSON keys unchanged, so renaming one changes the field name on the
 * wire.
 */
@Serializable
internal data class CreateRequestDto(
    val app_id: String,
    val kind: String,
    val payload: JsonObject,
    val preview: LinkPreview,
    val max_uses: Int? = null,
    val expires_in_seconds: Int? = null,
)
