package com.welralor.link

/** A response's status code and body text, whatever the status. */
internal class HttpResult(val status: Int, val body: String)
