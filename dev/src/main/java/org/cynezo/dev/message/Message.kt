package org.cynezo.dev.message

import org.cynezo.dev.common.BotContact
import org.cynezo.dev.common.BotGroup
import org.cynezo.dev.message.entity.AbstractMessageEntity

/**
 * A received message; group is null for a private one.
 */
class Message(
    val contact: BotContact,
    val group: BotGroup?,
    val entities: List<AbstractMessageEntity>,
    internal val sequence: Int,
) {
    override fun toString() = "Message(from=${contact.uin}, group=${group?.groupUin}, seq=$sequence, entities=$entities)"
}
