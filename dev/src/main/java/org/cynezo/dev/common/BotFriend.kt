/*
 * A serializable friend contact that adds remarks, signature and qid, and builds its avatar
 * address from uin each time it is read.
 */
package org.cynezo.dev.common

import kotlinx.serialization.Serializable

@Serializable
class BotFriend(
    override val uin: Long,
    override var nickname: String,
    val remarks: String,
    val personalSign: String,
    val qid: String,
    override val uid: String,
) : BotContact() {
    val avatar: String
        get() = "https://q1.qlogo.cn/g?b=qq&nk=$uin&s=100"
}
