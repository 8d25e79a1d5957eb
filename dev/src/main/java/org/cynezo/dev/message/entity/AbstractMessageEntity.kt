/*
 * Message parts form a sealed hierarchy, so the serializer writes each with its SerialName as a
 * type discriminator and decodes received lists back into the matching subclass.
 */
package org.cynezo.dev.message.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed class AbstractMessageEntity

@Serializable
@SerialName("text")
data class TextEntity(val text: String) : AbstractMessageEntity()

@Serializable
@SerialName("mention")
data class MentionEntity(val uin: Long, val display: String) : AbstractMessageEntity()

/**
 * The bytes stay here; the service gets the id that the upload gave.
 */
@Serializable
@SerialName("image")
class ImageEntity(@Transient val bytes: ByteArray = ByteArray(0), var fileId: String = "") : AbstractMessageEntity() {
    /**
     * Shows only the fileId, leaving the bytes out.
     */
    override fun toString() = "ImageEntity(fileId=$fileId)"
}
