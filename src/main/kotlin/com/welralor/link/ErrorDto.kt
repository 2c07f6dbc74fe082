/*
 * Decodes an error's code, message and app_id; any missing key becomes null.
 */
package com.welralor.link

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorDto(val code: String? = null, val message: String? = null, val app_id: String? = null)
