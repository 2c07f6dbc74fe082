// Stand-in for the link service that LinkClient talks to, which is not to be had here: links are
// kept in memory, on 127.0.0.1. Tests start it in-process; run alone: <port> <accessToken>=<userId>...
package com.welralor.link.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.*

private const val LINKS = "/link/v1/links"

class LinkService(port: Int, private val users: Map<String, String>) {
    private class Link(val request: JsonObject, val creator: String, val expiresAt: Long?) {
        var uses = 0
        var revoked = false
    }

    private val links = HashMap<String, Link>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext(LINKS) { ex -> ex.use(::handle) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val user = ex.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")?.let(users::get)
        val path = ex.requestURI.rawPath.removePrefix(LINKS)
        val token = URLDecoder.decode(path.removePrefix("/"), Charsets.UTF_8)
        when {
            path.isEmpty() && ex.requestMethod == "POST" -> create(ex, user ?: return ex.fail(401, "unauthorized"))
            !path.startsWith("/") || '/' in path.substring(1) -> ex.reply(404, null)
            ex.requestMethod == "GET" -> resolve(ex, token)
            ex.requestMethod == "DELETE" -> revoke(ex, token, user ?: return ex.fail(401, "unauthorized"))
            else -> ex.reply(404, null)
        }
    }

    private fun create(ex: HttpExchange, user: String) {
        val request = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also(random::nextBytes))
        val expiresAt = request["expires_in_seconds"]?.jsonPrimitive?.long?.let { System.currentTimeMillis() + it * 1000 }
        links[token] = Link(request, user, expiresAt)
        ex.reply(201, buildJsonObject { put("token", token); put("url", "$baseUrl/l/$token") })
    }

    private fun resolve(ex: HttpExchange, token: String) {
        val link = links[token] ?: return ex.fail(404, "not_found")
        val appId = link.request["app_id"]!!.jsonPrimitive.content
        val maxUses = link.request["max_uses"]?.jsonPrimitive?.int
        when {
            link.revoked || (link.expiresAt ?: Long.MAX_VALUE) <= System.currentTimeMillis() ||
                (maxUses != null && link.uses >= maxUses) -> ex.fail(410, "gone")
            ex.requestHeaders.getFirst("x-app-id") != appId -> ex.fail(409, "wrong_app", appId)
            else -> {
                link.uses++
                ex.reply(200, buildJsonObject {
                    put("token", token)
                    put("app_id", appId)
                    put("kind", link.request["kind"]!!)
                    put("payload", link.request["payload"]!!)
                    put("creator_user_id", link.creator)
                })
            }
        }
    }

    private fun revoke(ex: HttpExchange, token: String, user: String) {
        val link = links[token] ?: return ex.fail(404, "not_found")
        if (link.creator != user) return ex.fail(403, "forbidden")
        link.revoked = true
        ex.reply(204, null)
    }
}

private fun HttpExchange.fail(status: Int, code: String, appId: String? = null) = reply(status, buildJsonObject {
    putJsonObject("error") {
        put("code", code)
        put("message", "Link request failed: $code")
        appId?.let { put("app_id", it) }
    }
})

private fun HttpExchange.reply(status: Int, body: JsonObject?) {
    val bytes = body?.toString()?.encodeToByteArray()
    responseHeaders["content-type"] = "application/json"
    sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
    bytes?.let(responseBody::write)
}

fun main(args: Array<String>) {
    val users = args.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }
    println("Link service stand-in at " + LinkService(args[0].toInt(), users).baseUrl)
}
