/*
 * Sends a group message from a MessageBuilder. Each image is first uploaded, or given the file id
 * cached under its md5, and then all entities go out as one msg.group.send request.
 */
package org.cynezo.dev.ext

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.cynezo.dev.BotContext
import org.cynezo.dev.cache.ImageUploadCache
import org.cynezo.dev.message.MessageBuilder
import org.cynezo.dev.message.entity.AbstractMessageEntity
import org.cynezo.dev.message.entity.ImageEntity
import org.cynezo.dev.utils.proto.ProtoMap
import org.slf4j.LoggerFactory
import java.security.MessageDigest
import java.util.Base64

private val logger = LoggerFactory.getLogger("org.cynezo.dev.ext.MessageExt")

/**
 * Uploads the builder's images, then sends; the message's sequence, or null when the service
 * refuses.
 */
suspend fun BotContext.sendGroupMessage(groupUin: Long, builder: MessageBuilder): Int? = try {
    // Runs before encoding because an image serializes only its fileId, which upload fills in.
    builder.entities.filterIsInstance<ImageEntity>().forEach { upload(it) }
    val entities = Json.encodeToJsonElement(ListSerializer(AbstractMessageEntity.serializer()), builder.entities)
    send("msg.group.send", buildJsonObject {
        put("groupUin", groupUin)
        put("entities", entities)
    })["seq"]!!.jsonPrimitive.int
} catch (e: Exception) {
    // Upload, encoding and refusal errors all end here, so callers only see null.
    logger.error("send to group {} failed: {}", groupUin, e.toString())
    null
}

private suspend fun BotContext.upload(image: ImageEntity) {
    // Lowercase hex of the MD5, two digits per byte (byte 10 gives 0a), 32 characters in all.
    val md5 = MessageDigest.getInstance("MD5").digest(image.bytes).joinToString("") { "%02x".format(it) }
    // Reads the fileId from field 1 of the image entry, the shape stored after an upload below; a
    // miss falls through to uploading.
    val cached = ImageUploadCache.get(md5)?.get("image")?.fields?.get(1) as String?
    image.fileId = cached ?: send("img.upload", buildJsonObject {
        put("md5", md5)
        put("data", Base64.getEncoder().encodeToString(image.bytes))
    }).let {
        val fileId = it["fileId"]!!.jsonPrimitive.content
        // Cached with the expire value from the upload reply.
        ImageUploadCache.set(md5, mapOf("image" to ProtoMap(mapOf(1 to fileId))), it["expire"]!!.jsonPrimitive.int)
        fileId
    }
}
