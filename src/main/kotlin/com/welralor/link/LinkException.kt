package com.welralor.link

/** Thrown for any non-2xx response; [status]/[code]/[message] mirror the API error envelope. */
class LinkException(
    val status: Int,
    val code: String,
    override val message: String,
    val appId: String? = null,
) : Exception(message) {
    /** True for status 410 (gone). */
    val isGone: Boolean get() = status == 410
}
