/*
 * Walks one link through its whole life against a running service: creates it, reads its token
 * back from the URL and from a referrer string, resolves it, tries it as another app, revokes it,
 * then shows how a resolve fails afterwards.
 */
package com.welralor.link.example

import com.welralor.link.LinkClient
import com.welralor.link.LinkException
import com.welralor.link.LinkPreview
import com.welralor.link.linkTokenFromReferrer
import com.welralor.link.linkTokenFromUrl
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Arguments: <baseUrl> <appId> <accessToken>. */
fun main(args: Array<String>) = runBlocking<Unit> {
    // Fewer than three arguments make this destructuring throw before any request is sent; extra
    // arguments are ignored.
    val (baseUrl, appId, accessToken) = args
    val client = LinkClient(baseUrl, appId) { accessToken }
    val created = client.create(
        kind = "invite",
        preview = LinkPreview("Join my list", description = "Groceries"),
        payload = buildJsonObject { put("list_id", 42) },
    )
    println("created: ${created.token} at ${created.url}")
    println("token from url: ${linkTokenFromUrl(created.url)}")
    println("token from referrer: ${linkTokenFromReferrer("zlink=${created.token}&utm_source=example")}")
    println("resolved: ${client.resolve(created.token)}")
    try {
        // LinkClientTest expects this call to fail with code wrong_app, with appId naming the app
        // that created the link.
        LinkClient(baseUrl, "other.app") { accessToken }.resolve(created.token)
    } catch (e: LinkException) {
        println("as other.app: ${e.code}, owned by ${e.appId}")
    }
    client.revoke(created.token)
    println("revoked")
    try {
        client.resolve(created.token)
    } catch (e: LinkException) {
        println("after revoke: ${e.status} ${e.code}, gone: ${e.isGone}")
    }
}
