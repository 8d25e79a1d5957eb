/*
 * Serializable group record decoded from the service's group list replies.
 */
package org.cynezo.dev.common

import kotlinx.serialization.Serializable

@Serializable
class BotGroup(
    val groupUin: Long,
    val groupName: String,
    val memberCount: Int,
)
