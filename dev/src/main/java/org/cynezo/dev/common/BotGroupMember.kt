/*
 * Group member contact, decoded from member lists and group message senders.
 */
package org.cynezo.dev.common

import kotlinx.serialization.Serializable

@Serializable
class BotGroupMember(
    override val uin: Long,
    override val nickname: String,
    override val uid: String,
) : BotContact()
