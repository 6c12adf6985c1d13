// Stand-in for the remote chat (help desk) API the library talks to, in memory, with an agent's
// side that the example and tests can drive; realtime events go out through a PusherServer stand-in.
package chatserver

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import pusherserver.PusherServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ChatApiServer(
    private val host: String,
    port: Int,
    private val pusher: PusherServer?,
    private val pageSize: Int = 20,
    /** The agents this server knows; the first one is the agent of every chat. */
    val agents: List<Agent> = listOf(Agent(7, "Ada Agent"), Agent(8, "Bo Helper")),
) {
    data class Agent(val id: Int, val name: String, val photo: String? = null)

    private class ApiError(val status: Int, message: String) : Exception(message)
    private class Event(val id: String, val type: String, val body: String, val author: Map<String, Any?>,
                        val createdAt: String, val attachments: List<Any?> = emptyList())
    private class Chat(val id: String, val token: String, val customer: Map<String, Any?>, val createdAt: String) {
        var updatedAt = createdAt
        var customerWaitingSince = ""
        var agentLastSeenAt: String? = null
        var ended = false
        var closed = false
        var rating: Pair<Int, String>? = null
        val events = mutableListOf<Event>()
    }

    private val json = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()
    private val chats = mutableMapOf<String, Chat>()
    private var nextChat = 1000
    private var nextEvent = 1
    private var nextCustomer = 500
    private val heard = CopyOnWriteArrayList<String>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(host, port), 0)
    private var executor: ExecutorService? = null

    /** Client events heard by the agent, as "<chatId> <event> <data>" (e.g. the customer's typing). */
    val agentHeard: List<String> get() = heard.toList()

    /** Called for each client event the agent hears: (chatId, event, data). */
    @Volatile var onAgentHears: ((String, String, String) -> Unit)? = null

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://$host:$port/"

    fun start() {
        executor = Executors.newFixedThreadPool(4)
        server.executor = executor
        server.createContext("/") { ex -> handle(ex) }
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor?.shutdownNow()
    }

    // ---- the agent's side ----

    fun agentJoins(chatId: String) {
        synchronized(this) { chat(chatId).agentLastSeenAt = now() }
        pusher?.publish("presence-$chatId", "agent-joined", json.toJson(agentUser()))
    }

    fun agentTypes(chatId: String, typing: Boolean) {
        chat(chatId)
        val event = if (typing) "client-user-typing" else "client-user-stopped-typing"
        pusher?.publish("presence-$chatId", event, json.toJson(mapOf("user" to agentUser(), "isNote" to false)))
    }

    /** Stores an agent message, publishes message-added and returns the event id. */
    fun agentSends(chatId: String, text: String): String {
        val event = synchronized(this) {
            val chat = chat(chatId)
            chat.customerWaitingSince = ""
            chat.agentLastSeenAt = now()
            addEvent(chat, "message", text, agentUser())
        }
        publishPrivate(chatId, "message-added", mapOf("chatId" to chatId, "eventId" to event.id))
        return event.id
    }

    fun agentLeaves(chatId: String) {
        val event = synchronized(this) { addEvent(chat(chatId), "agent-disconnected", "", agentUser()) }
        publishPrivate(chatId, "event-added",
            mapOf("chatId" to chatId, "eventId" to event.id, "action" to "agent-disconnected"))
    }

    fun agentEndsChat(chatId: String) {
        synchronized(this) { chat(chatId).ended = true }
        publishPrivate(chatId, "chat-ended", mapOf("chatId" to chatId))
    }

    fun customerInactive(chatId: String) {
        chat(chatId)
        pusher?.publish("private-$chatId", "customer-inactive", "{}")
    }

    /** The rating the customer gave (code to comments), if any. */
    fun rating(chatId: String): Pair<Int, String>? = synchronized(this) { chat(chatId).rating }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            val (status, body) = route(ex, ex.requestURI.path.trim('/').split('/'))
            if (body == null) {
                ex.sendResponseHeaders(status, -1)
            } else {
                val bytes = json.toJson(body).toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        } catch (e: ApiError) {
            val bytes = (e.message ?: "").toByteArray()
            ex.responseHeaders.add("Content-Type", "text/plain")
            ex.sendResponseHeaders(e.status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } catch (e: Exception) {
            val bytes = "Server error: $e".toByteArray()
            ex.sendResponseHeaders(500, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, p: List<String>): Pair<Int, Any?> {
        val post = ex.requestMethod == "POST"
        if (p.size == 3 && p[0] == "beacons" && p[2] == "agents" && !post) {
            ex.requestHeaders.getFirst("X-Beacon-Token") ?: throw ApiError(401, "Missing beacon token")
            return 200 to mapOf("agents" to agents.map {
                mapOf("id" to it.id, "name" to it.name, "initials" to initials(it.name), "photo" to it.photo)
            })
        }
        val token = bearer(ex)
        if (p.size == 3 && p[0] == "beacons" && p[2] == "chats" && post) return 200 to startChat(body(ex))
        if (p == listOf("realtime", "auth") && post) return 200 to realtimeAuth(token, form(ex))
        if (p.size < 2 || p[0] != "chats") throw ApiError(404, "Not found")
        val chatId = p[1]
        val chat = synchronized(this) { chats[chatId] } ?: throw ApiError(404, "No such chat")
        if (chat.token != token) throw ApiError(401, "Wrong token for this chat")
        val rest = p.drop(2)
        synchronized(this) {
            return when {
                rest.isEmpty() && !post -> 200 to envelope(chat)
                rest == listOf("messages") && post -> {
                    val b = body(ex)
                    @Suppress("UNCHECKED_CAST")
                    val attachments = b["attachments"] as? List<Any?> ?: emptyList()
                    val event = addEvent(chat, (b["type"] as? String) ?: "message", b["body"] as? String ?: "",
                        chat.customer, attachments)
                    if (chat.customerWaitingSince.isEmpty()) chat.customerWaitingSince = event.createdAt
                    publishPrivate(chatId, "message-added", mapOf("chatId" to chatId, "eventId" to event.id))
                    200 to envelope(chat)
                }
                rest == listOf("attachments") && post -> {
                    val name = fileName(ex) ?: throw ApiError(400, "No file part")
                    200 to eventJson(addEvent(chat, "attachment", name, chat.customer))
                }
                rest == listOf("end") && post -> {
                    chat.ended = true
                    publishPrivate(chatId, "chat-ended", mapOf("chatId" to chatId))
                    200 to envelope(chat)
                }
                rest.size == 2 && rest[0] == "events" && !post ->
                    200 to eventJson(chat.events.find { it.id == rest[1] } ?: throw ApiError(404, "No such event"))
                rest == listOf("events") && !post -> {
                    val page = query(ex)["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                    val from = (page - 1) * pageSize
                    val results = chat.events.drop(from).take(pageSize).map { eventJson(it) }
                    200 to mapOf("results" to results,
                        "pagination" to mapOf("page" to page, "hasMore" to (chat.events.size > from + pageSize)))
                }
                rest == listOf("count") && !post ->
                    200 to mapOf("results" to mapOf(chatId to chat.events.count { it.type == "message" }))
                rest == listOf("rating") && post -> {
                    val b = body(ex)
                    chat.rating = ((b["code"] as? Number)?.toInt() ?: 0) to (b["comments"] as? String ?: "")
                    204 to null
                }
                rest == listOf("closed") && post -> {
                    chat.closed = true
                    200 to chat.customer
                }
                else -> throw ApiError(404, "Not found")
            }
        }
    }

    private fun startChat(b: Map<String, Any?>): Map<String, Any?> {
        val chat = synchronized(this) {
            val customData = b["customData"] as? Map<*, *>
            val name = customData?.get("name") as? String ?: "Customer"
            val customer = mapOf("id" to nextCustomer++, "type" to "customer", "name" to name,
                "initials" to initials(name), "photoUrl" to null)
            val chat = Chat((nextChat++).toString(), UUID.randomUUID().toString(), customer, now())
            chats[chat.id] = chat
            val first = addEvent(chat, "message", b["initialMessage"] as? String ?: "", customer)
            chat.customerWaitingSince = first.createdAt
            chat
        }
        pusher?.listen("presence-${chat.id}") { e, d -> hears(chat.id, e, d) }
        pusher?.listen("private-${chat.id}") { e, d -> hears(chat.id, e, d) }
        return envelope(chat) + ("token" to chat.token)
    }

    private fun realtimeAuth(token: String, form: Map<String, String>): Map<String, Any?> {
        val chat = synchronized(this) { chats.values.find { it.token == token } } ?: throw ApiError(401, "Unknown token")
        val socketId = form["socket_id"] ?: throw ApiError(400, "No socket_id")
        val channel = form["channel_name[0]"] ?: form["channel_name"] ?: throw ApiError(400, "No channel_name")
        if (channel != "private-${chat.id}" && channel != "presence-${chat.id}") throw ApiError(403, "Not this chat's channel")
        val signer = pusher ?: throw ApiError(503, "No realtime server")
        val channelData = if (channel.startsWith("presence-")) json.toJson(mapOf(
            "user_id" to chat.customer["id"].toString(), "user_info" to mapOf("name" to chat.customer["name"]))) else null
        val auth = mutableMapOf<String, Any?>("auth" to signer.sign(socketId, channel, channelData))
        if (channelData != null) auth["channel_data"] = channelData
        return mapOf(channel to auth)
    }

    // ---- helpers ----

    private fun hears(chatId: String, event: String, data: String) {
        heard.add("$chatId $event $data")
        onAgentHears?.invoke(chatId, event, data)
    }

    private fun chat(chatId: String): Chat = synchronized(this) { chats[chatId] } ?: error("No chat $chatId")

    private fun addEvent(chat: Chat, type: String, body: String, author: Map<String, Any?>,
                         attachments: List<Any?> = emptyList()): Event {
        val event = Event((nextEvent++).toString(), type, body, author, now(), attachments)
        chat.events.add(event)
        chat.updatedAt = event.createdAt
        return event
    }

    private fun publishPrivate(chatId: String, event: String, data: Map<String, Any?>) =
        pusher?.publish("private-$chatId", event, json.toJson(mapOf("data" to data)))

    private fun agentUser(): Map<String, Any?> = agents.first().let {
        mapOf("id" to it.id, "type" to "agent", "name" to it.name, "initials" to initials(it.name), "photoUrl" to it.photo)
    }

    private fun envelope(c: Chat): Map<String, Any?> = mapOf("id" to c.id, "createdAt" to c.createdAt,
        "updatedAt" to c.updatedAt, "customerWaitingSince" to c.customerWaitingSince,
        "agentLastSeenAt" to c.agentLastSeenAt, "customer" to c.customer,
        "realtimeChannels" to listOf("pusher-private-${c.id}", "pusher-presence-${c.id}"))

    private fun eventJson(e: Event): Map<String, Any?> {
        val m = mapOf("id" to e.id, "type" to e.type, "body" to e.body, "author" to e.author, "createdAt" to e.createdAt)
        return if (e.attachments.isEmpty()) m else m + ("attachments" to e.attachments)
    }

    private fun bearer(ex: HttpExchange): String {
        val h = ex.requestHeaders.getFirst("Authorization")
        if (h == null || !h.startsWith("Bearer ")) throw ApiError(401, "Missing bearer token")
        return h.removePrefix("Bearer ").trim()
    }

    @Suppress("UNCHECKED_CAST")
    private fun body(ex: HttpExchange): Map<String, Any?> =
        runCatching { json.fromJson(ex.requestBody.readBytes().decodeToString()) as Map<String, Any?> }
            .getOrElse { throw ApiError(400, "Bad JSON body") }

    private fun query(ex: HttpExchange): Map<String, String> = decodeForm(ex.requestURI.rawQuery ?: "")

    private fun decodeForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /** Each part of a multipart/form-data body, as (name, filename, text). */
    private fun parts(ex: HttpExchange): List<Triple<String?, String?, String>> {
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = type.substringAfter("boundary=", "").trim('"').ifEmpty { throw ApiError(400, "Not multipart") }
        val out = mutableListOf<Triple<String?, String?, String>>()
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                fun param(key: String) = Regex("""\b$key="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                out += Triple(param("name"), param("filename"), part.body.readUtf8())
            }
        }
        return out
    }

    private fun form(ex: HttpExchange): Map<String, String> =
        if ((ex.requestHeaders.getFirst("Content-Type") ?: "").startsWith("multipart/")) {
            parts(ex).filter { it.first != null }.associate { it.first!! to it.third }
        } else decodeForm(ex.requestBody.readBytes().decodeToString())

    private fun fileName(ex: HttpExchange): String? = parts(ex).find { it.first == "file" }?.let { it.second ?: "file" }

    private fun initials(name: String) = name.split(' ').filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.first().uppercase() }

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
}
