// Stand-in for a hosted Pusher server (Channels WebSocket protocol 7, no TLS), in memory,
// so the library's realtime code can be run without the real service.
package pusherserver

import com.squareup.moshi.Moshi
import org.java_websocket.WebSocket
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

class PusherServer(host: String, port: Int, val key: String, private val secret: String) {
    private val json = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()
    private val started = CountDownLatch(1)
    @Volatile private var startError: Exception? = null
    private val nextSocket = AtomicInteger(Random.nextInt(1000, 9000))

    private class Member(val userId: String, val userInfo: Any?)
    private class Client(val socketId: String) {
        val channels = mutableMapOf<String, Member?>() // channel -> presence member (null elsewhere)
    }

    private val clients = mutableMapOf<WebSocket, Client>()
    private val listeners = mutableMapOf<String, MutableList<(String, String) -> Unit>>()

    private val ws = object : WebSocketServer(InetSocketAddress(host, port)) {
        override fun onStart() = started.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = opened(conn, handshake)
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = closed(conn)
        override fun onMessage(conn: WebSocket, message: String) = received(conn, message)
        override fun onError(conn: WebSocket?, ex: Exception) {
            if (conn == null) { startError = ex; started.countDown() }
        }
    }.apply { isReuseAddr = true }

    /** The bound port (known after [start]). */
    val port: Int get() = ws.port

    fun start() {
        ws.start()
        check(started.await(10, TimeUnit.SECONDS)) { "Pusher stand-in did not start" }
        startError?.let { throw it }
    }

    fun stop() = ws.stop(1000)

    /** Sends a server event to every subscriber of [channel]; [data] is sent as a string. */
    fun publish(channel: String, event: String, data: String) {
        // Publishes at once with no check on message size or channel name, unlike the real
        // service's HTTP API, which rejects oversized messages.
        val msg = encode(mapOf("event" to event, "channel" to channel, "data" to data))
        subscribers(channel).forEach { deliver(it, msg) }
    }

    /** The agent's side: hears the client events (event name, data) that reach [channel]. */
    fun listen(channel: String, listener: (event: String, data: String) -> Unit) {
        synchronized(this) { listeners.getOrPut(channel) { CopyOnWriteArrayList() }.add(listener) }
    }

    /** The "auth" value a correct authorizer gives: "<key>:<hex HMAC-SHA256(secret, socketId:channel[:channelData])>". */
    fun sign(socketId: String, channel: String, channelData: String? = null): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        val text = listOfNotNull(socketId, channel, channelData).joinToString(":")
        return key + ":" + mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun encode(value: Any?): String = json.toJson(value)

    private fun send(conn: WebSocket, event: String, channel: String?, data: Any?) {
        val msg = mutableMapOf<String, Any?>("event" to event)
        if (channel != null) msg["channel"] = channel
        msg["data"] = data
        deliver(conn, encode(msg))
    }

    /** Sends to [conn]; one that is no longer open (send throws) is skipped, and its onClose drops it. */
    private fun deliver(conn: WebSocket, text: String) {
        try { conn.send(text) } catch (_: WebsocketNotConnectedException) {}
    }

    private fun subscribers(channel: String): List<WebSocket> =
        synchronized(this) { clients.filterValues { channel in it.channels }.keys.toList() }

    private fun opened(conn: WebSocket, handshake: ClientHandshake) {
        val path = handshake.resourceDescriptor.substringBefore('?')
        if (path != "/app/$key") {
            send(conn, "pusher:error", null, mapOf("code" to 4001, "message" to "App key not in this app"))
            conn.close(4001, "App key not in this app")
            return
        }
        val socketId = "${nextSocket.incrementAndGet()}.${Random.nextInt(100000, 999999)}"
        synchronized(this) { clients[conn] = Client(socketId) }
        // The activity_timeout is only announced: this stub never pings idle clients or drops
        // them, unlike the real service.
        val data = mapOf("socket_id" to socketId, "activity_timeout" to 120)
        send(conn, "pusher:connection_established", null, encode(data))
    }

    private fun closed(conn: WebSocket) {
        val client = synchronized(this) { clients.remove(conn) } ?: return
        client.channels.keys.toList().forEach { leave(conn, client, it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun received(conn: WebSocket, message: String) {
        val msg = runCatching { json.fromJson(message) as Map<String, Any?> }.getOrNull() ?: return
        val client = synchronized(this) { clients[conn] } ?: return
        val event = msg["event"] as? String ?: return
        val raw = msg["data"]
        val data = (if (raw is String) runCatching { json.fromJson(raw) }.getOrNull() else raw) as? Map<String, Any?>
        when {
            event == "pusher:ping" -> send(conn, "pusher:pong", null, "{}")
            event == "pusher:subscribe" -> subscribe(conn, client, data ?: emptyMap())
            event == "pusher:unsubscribe" -> (data?.get("channel") as? String)?.let { leave(conn, client, it) }
            event.startsWith("client-") -> clientEvent(conn, client, event, msg["channel"] as? String, raw)
        }
    }

    private fun subscribe(conn: WebSocket, client: Client, data: Map<String, Any?>) {
        val channel = data["channel"] as? String ?: return
        val presence = channel.startsWith("presence-")
        val channelData = data["channel_data"] as? String
        if (presence || channel.startsWith("private-")) {
            val expected = sign(client.socketId, channel, if (presence) channelData else null)
            if (data["auth"] != expected) {
                val error = mapOf("type" to "AuthError", "error" to "Invalid signature", "status" to 401)
                send(conn, "pusher:subscription_error", channel, encode(error))
                send(conn, "pusher:error", null, mapOf("code" to null, "message" to "Invalid signature for $channel"))
                return
            }
        }
        if (!presence) {
            synchronized(this) { client.channels[channel] = null }
            send(conn, "pusher_internal:subscription_succeeded", channel, "{}")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val member = (channelData?.let { runCatching { json.fromJson(it) }.getOrNull() } as? Map<String, Any?>)
            ?.let { Member(it["user_id"].toString(), it["user_info"]) }
        if (member == null) {
            send(conn, "pusher:error", null, mapOf("code" to null, "message" to "Bad channel_data for $channel"))
            return
        }
        val others = synchronized(this) {
            client.channels[channel] = member
            clients.filter { (c, cl) -> c != conn && channel in cl.channels }
        }
        val members = (others.values.mapNotNull { it.channels[channel] } + member).associateBy { it.userId }
        val presenceData = mapOf("ids" to members.keys.toList(),
            "hash" to members.mapValues { it.value.userInfo }, "count" to members.size)
        send(conn, "pusher_internal:subscription_succeeded", channel, encode(mapOf("presence" to presenceData)))
        val added = encode(mapOf("user_id" to member.userId, "user_info" to member.userInfo))
        // Tells the others about every new connection, even one whose user_id is already a member,
        // while the real service announces a user only on that user's first connection to the
        // channel.
        others.keys.forEach { send(it, "pusher_internal:member_added", channel, added) }
    }

    private fun leave(conn: WebSocket, client: Client, channel: String) {
        val member = synchronized(this) {
            if (channel !in client.channels) return
            client.channels.remove(channel)
        } ?: return
        val removed = encode(mapOf("user_id" to member.userId))
        // Sends member_removed each time a connection leaves, even if the same user_id stays
        // through another connection, while the real service sends it only when that user's last
        // connection leaves.
        subscribers(channel).filter { it != conn }.forEach { send(it, "pusher_internal:member_removed", channel, removed) }
    }

    private fun clientEvent(conn: WebSocket, client: Client, event: String, channel: String?, raw: Any?) {
        if (channel == null || channel !in client.channels || channel.startsWith("presence-").not() &&
            channel.startsWith("private-").not()) {
            send(conn, "pusher:error", null, mapOf("code" to null, "message" to "Client event rejected on $channel"))
            return
        }
        val data = raw as? String ?: encode(raw)
        val msg = mutableMapOf<String, Any?>("event" to event, "channel" to channel, "data" to data)
        client.channels[channel]?.let { msg["user_id"] = it.userId }
        val text = encode(msg)
        // Relays client events without any rate limit, unlike the real service, which caps how
        // many a connection may send per second.
        subscribers(channel).filter { it != conn }.forEach { deliver(it, text) }
        synchronized(this) { listeners[channel]?.toList() }?.forEach { it(event, data) }
    }
}
