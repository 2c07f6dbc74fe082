/*
 * Drives LinkClient against an in-process LinkService. JUnit builds a fresh instance, and so a
 * fresh service, for each test and stops it afterwards. failure returns the LinkException that a
 * suspending block throws.
 */
package com.welralor.link

import com.welralor.link.stubs.LinkService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkClientTest {
    /**
     * Port 0 lets the system pick a free port, which baseUrl reads back; alice-token is the only
     * accepted access token.
     */
    private val service = LinkService(0, mapOf("alice-token" to "alice"))
    private val client = LinkClient(service.baseUrl, "app.one") { "alice-token" }

    @After
    fun stop() = service.stop()

    private fun failure(block: suspend () -> Unit): LinkException =
        try {
            runBlocking { block() }
            // AssertionError is not a LinkException, so it escapes the catch and fails the test.
            throw AssertionError("no LinkException")
        } catch (e: LinkException) {
            e
        }

    @Test
    fun createResolveRevoke() = runBlocking {
        val payload = buildJsonObject { put("list_id", 7) }
        val created = client.create("invite", LinkPreview("Join"), payload, maxUses = 2)
        assertEquals(created.token, linkTokenFromUrl(created.url))
        val resolved = client.resolve(created.token)
        assertEquals(ResolvedLink(created.token, "app.one", "invite", payload, "alice"), resolved)
        client.revoke(created.token)
        assertTrue(failure { client.resolve(created.token) }.isGone)
    }

    @Test
    fun unauthorizedRefreshesOnce() = runBlocking {
        var refreshes = 0
        // The supplier gives a stale token unless forced; exactly one forced call shows the client
        // retried the 401 once with a refreshed token.
        val stale = LinkClient(service.baseUrl, "app.one") { force ->
            if (force) "alice-token".also { refreshes++ } else "expired"
        }
        stale.create("invite", LinkPreview("Join"))
        assertEquals(1, refreshes)

        val anonymous = LinkClient(service.baseUrl, "app.one") { null }
        val token = client.create("invite", LinkPreview("Join")).token
        assertEquals("alice", anonymous.resolve(token).creator_user_id)
        val e = failure { anonymous.create("invite", LinkPreview("Join")) }
        assertEquals(401, e.status)
        assertEquals("unauthorized", e.code)
    }

    @Test
    fun errors() = runBlocking {
        val token = client.create("invite", LinkPreview("Join")).token
        val wrongApp = failure { LinkClient(service.baseUrl, "app.two") { null }.resolve(token) }
        assertEquals("wrong_app", wrongApp.code)
        assertEquals("app.one", wrongApp.appId)

        val unknown = failure { client.resolve("nope") }
        assertEquals(404, unknown.status)
        assertEquals("not_found", unknown.code)
        // Getting not_found rather than http_404 shows the slash and question mark were encoded
        // into a single path segment.
        assertEquals("not_found", failure { client.resolve("a/b?c") }.code)

        // Nothing is served under this prefix, so the 404 has no error body, and the client builds
        // the code and message from the status alone.
        val unserved = failure { LinkClient(service.baseUrl + "/other", "app.one") { null }.resolve(token) }
        assertEquals("http_404", unserved.code)
        assertEquals("Request failed with 404", unserved.message)
    }
}
