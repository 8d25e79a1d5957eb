/*
 * Common serializable shape for a contact: number, nickname and a module-internal uid.
 */
package org.cynezo.dev.common

import kotlinx.serialization.Serializable

@Serializable
sealed class BotContact {
    abstract val uin: Long
    abstract val nickname: String
    internal abstract val uid: String
}
