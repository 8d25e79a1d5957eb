/*
 * Runs one account's session over a single socket. Requests go out as signed JSON lines, and each
 * reply is routed back to its waiting caller by sequence number. A daemon reader thread also
 * passes pushed messages and kicks to the registered handlers. send registers a deferred under a
 * new seq, write opens the connection on first use and signs the body, and read completes that
 * deferred. Login is fetchQrCode followed by loginByQrCode, or loginByToken from a saved keystore;
 * either sets the flag that connected reports, and group and member lists are cached after their
 * first fetch.
 */
package org.cynezo.dev

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.cynezo.dev.common.AppInfo
import org.cynezo.dev.common.BotFriend
import org.cynezo.dev.common.BotGroup
import org.cynezo.dev.common.BotGroupMember
import org.cynezo.dev.common.Keystore
import org.cynezo.dev.event.AbstractEventHandler
import org.cynezo.dev.event.MessageEvent
import org.cynezo.dev.message.Message
import org.cynezo.dev.message.entity.AbstractMessageEntity
import org.cynezo.dev.org.lagrange.dev.event.KickEvent
import org.cynezo.dev.org.lagrange.dev.event.KickMessage
import org.cynezo.dev.utils.sign.UrlSignProvider
import org.slf4j.LoggerFactory
import java.io.BufferedWriter
import java.io.IOException
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * One account's session with the QQ service, found at the "qq.service" system property
 * (host:port). Every packet is signed by the sign provider; replies and pushes arrive as JSON
 * lines on one connection.
 */
class BotContext(val keystore: Keystore, val appInfo: AppInfo, private val signProvider: UrlSignProvider) {
    private val logger = LoggerFactory.getLogger(BotContext::class.java)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * SupervisorJob keeps one failed handler coroutine from cancelling its siblings in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sequence = AtomicInteger()
    /**
     * Replies waiting for their seq: send adds the entry, read completes it, and send removes it
     * whatever the outcome.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    private var socket: Socket? = null
    private var writer: BufferedWriter? = null
    private var qrCode = ""
    /**
     * Written by the reader thread on a kick and read by callers of connected.
     */
    @Volatile
    private var online = false
    private var groups: List<BotGroup>? = null
    private val members = ConcurrentHashMap<Long, List<BotGroupMember>>()
    internal val messageHandlers = CopyOnWriteArrayList<AbstractEventHandler<MessageEvent>>()
    internal val kickHandlers = CopyOnWriteArrayList<AbstractEventHandler<KickEvent>>()

    /**
     * False before any socket exists, after logout or a kick, and once the connection has closed.
     */
    val connected: Boolean
        get() = online && socket?.isClosed == false

    /**
     * The code's URL and its PNG image.
     */
    suspend fun fetchQrCode(): Pair<String, ByteArray> {
        val body = send("login.qr.fetch", buildJsonObject { put("appInfo", json.encodeToJsonElement(AppInfo.serializer(), appInfo)) })
        // Kept for loginByQrCode, which polls with it, so this must run first.
        qrCode = body.string("code")
        return body.string("url") to Base64.getDecoder().decode(body.string("png"))
    }

    /**
     * Waits until the code is confirmed (true, the keystore then holds the account) or expires.
     */
    suspend fun loginByQrCode(): Boolean {
        // Polls once a second while the state is wait; a failed or timed-out query throws instead
        // of returning false.
        while (true) {
            val body = send("login.qr.query", buildJsonObject { put("code", qrCode) })
            when (body.string("state")) {
                "wait" -> delay(1000)
                "confirmed" -> {
                    keystore.uin = body["uin"]!!.jsonPrimitive.long
                    keystore.uid = body.string("uid")
                    keystore.token = body.string("token")
                    online = true
                    return true
                }
                else -> return false
            }
        }
    }

    /**
     * Any failure, including a refused ret, gives false and closes the connection.
     */
    suspend fun loginByToken(): Boolean = try {
        send("login.token", buildJsonObject {
            put("uin", keystore.uin)
            put("token", keystore.token)
            put("appInfo", json.encodeToJsonElement(AppInfo.serializer(), appInfo))
        })
        online = true
        true
    } catch (e: Exception) {
        logger.warn("token login of {} failed: {}", keystore.uin, e.toString())
        socket?.close()
        false
    }

    fun logout() {
        online = false
        try {
            // Written directly with no pending entry, so no reply is awaited; skipped when there
            // is no open socket.
            if (socket?.isClosed == false) write("logout", sequence.incrementAndGet(), JsonObject(emptyMap()))
        } finally {
            socket?.close()
        }
    }

    suspend fun getGroupList(refresh: Boolean): List<BotGroup> {
        if (refresh || groups == null) {
            groups = json.decodeFromJsonElement(ListSerializer(BotGroup.serializer()), send("group.list", JsonObject(emptyMap()))["groups"]!!)
        }
        return groups!!
    }

    suspend fun getGroupMemberList(groupUin: Long, refresh: Boolean): List<BotGroupMember> {
        if (refresh || !members.containsKey(groupUin)) {
            val body = send("group.members", buildJsonObject { put("groupUin", groupUin) })
            members[groupUin] = json.decodeFromJsonElement(ListSerializer(BotGroupMember.serializer()), body["members"]!!)
        }
        return members[groupUin]!!
    }

    /**
     * Sends one signed packet and waits for its reply's body; a reply with a non-zero ret throws.
     */
    internal suspend fun send(cmd: String, body: JsonObject): JsonObject {
        val seq = sequence.incrementAndGet()
        val reply = CompletableDeferred<JsonObject>()
        // Registered before writing, so a reply that arrives before await still finds its
        // deferred.
        pending[seq] = reply
        try {
            // The socket write and the signing HTTP call both block, so they run on the IO
            // dispatcher.
            withContext(Dispatchers.IO) { write(cmd, seq, body) }
            // After 10 seconds without a reply, withTimeout throws a TimeoutCancellationException
            // to the caller.
            val packet = withTimeout(10_000) { reply.await() }
            // A ret of 0 is success; anything else becomes an IllegalStateException naming the
            // command and the reply's msg.
            check(packet["ret"]!!.jsonPrimitive.int == 0) { "$cmd refused: ${packet["msg"]}" }
            return packet["body"]!!.jsonObject
        } finally {
            // Removing the entry on success, error and timeout alike means a late reply finds
            // nothing and is dropped.
            pending.remove(seq)
        }
    }

    // Not this object's monitor: callers lock the context itself around their calls.
    private fun write(cmd: String, seq: Int, body: JsonObject) = synchronized(pending) {
        if (socket == null) {
            val (host, port) = System.getProperty("qq.service").split(":")
            val connection = Socket(host, port.toInt())
            socket = connection
            writer = connection.getOutputStream().bufferedWriter()
            // One reader thread per connection, given that socket so it closes only its own.
            thread(isDaemon = true, name = "bot-reader") { read(connection) }
        }
        // The body travels as a string, and that same text is signed, so the signature covers
        // exactly what is sent.
        val text = body.toString()
        val packet = buildJsonObject {
            put("cmd", cmd)
            put("seq", seq)
            put("body", text)
            put("sign", signProvider.sign(cmd, seq, text))
        }
        writer!!.apply { write(packet.toString()); newLine(); flush() }
    }

    private fun read(connection: Socket) {
        try {
            // Each line is one JSON packet; pushes are told apart by cmd, and anything else is a
            // reply matched by seq.
            connection.getInputStream().bufferedReader().forEachLine { line ->
                val packet = json.parseToJsonElement(line).jsonObject
                when (packet["cmd"]?.jsonPrimitive?.content) {
                    "push.msg" -> receive(packet["body"]!!.jsonObject)
                    "push.kick" -> {
                        // Marked offline and closed before any handler runs, so handlers see
                        // connected as false.
                        online = false
                        connection.close()
                        val event = KickEvent(json.decodeFromJsonElement(KickMessage.serializer(), packet["body"]!!))
                        // Each kick handler gets its own coroutine, so a slow one holds up neither
                        // the reader nor the others.
                        kickHandlers.forEach { scope.launch { it.handle(this@BotContext, event) } }
                    }
                    else -> pending[packet["seq"]!!.jsonPrimitive.int]?.complete(packet)
                }
            }
        } catch (e: IOException) {
            logger.info("connection of {} ended: {}", keystore.uin, e.toString())
        } finally {
            connection.close()
            // Any send still waiting fails now with an IOException instead of waiting out its
            // 10-second timeout.
            pending.values.forEach { it.completeExceptionally(IOException("connection closed")) }
        }
    }

    /**
     * Runs off the reader thread because getGroupList may send a request whose reply that same
     * thread must read.
     */
    private fun receive(body: JsonObject) = scope.launch {
        val sender = body["sender"]!!.jsonObject
        val uin = sender["uin"]!!.jsonPrimitive.long
        // A missing or non-numeric group field marks a private message.
        val groupUin = body["group"]?.jsonPrimitive?.longOrNull
        val group = groupUin?.let { getGroupList(false).firstOrNull { it.groupUin == groupUin } }
        val contact = if (groupUin == null) {
            BotFriend(uin, sender.string("nickname"), "", "", "", sender.string("uid"))
        } else {
            json.decodeFromJsonElement(BotGroupMember.serializer(), sender)
        }
        val entities = json.decodeFromJsonElement(ListSerializer(AbstractMessageEntity.serializer()), body["entities"]!!)
        val event = MessageEvent(Message(contact, group, entities, body["seq"]!!.jsonPrimitive.int))
        // Handlers run one after another in this coroutine; one that throws is logged and the rest
        // still run.
        messageHandlers.forEach {
            try {
                it.handle(this@BotContext, event)
            } catch (e: Exception) {
                logger.error("message handler failed", e)
            }
        }
    }

    private fun JsonObject.string(key: String) = this[key]!!.jsonPrimitive.content
}
