/*
 * Wraps the error object found under the "error" key; a missing key decodes as null.
 */
package com.welralor.link

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorEnvelopeDto(val error: ErrorDto? = null)
