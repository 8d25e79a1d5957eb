/*
 * Collects message parts in call order; each method returns the builder so calls chain, and
 * sendGroupMessage reads the list.
 */
package org.cynezo.dev.message

import org.cynezo.dev.message.entity.AbstractMessageEntity
import org.cynezo.dev.message.entity.ImageEntity
import org.cynezo.dev.message.entity.MentionEntity
import org.cynezo.dev.message.entity.TextEntity

class MessageBuilder {
    internal val entities = mutableListOf<AbstractMessageEntity>()

    fun mention(uin: Long, display: String) = apply { entities += MentionEntity(uin, display) }

    fun text(text: String) = apply { entities += TextEntity(text) }

    fun image(bytes: ByteArray) = apply { entities += ImageEntity(bytes) }
}
