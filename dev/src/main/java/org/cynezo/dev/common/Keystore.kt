package org.cynezo.dev.common

import kotlinx.serialization.Serializable

/**
 * The account and the token that the service issued to it at login; saved and read back to log in
 * again without a new scan.
 */
@Serializable
class Keystore(
    @JvmField var uin: Long,
    var uid: String,
    var token: String,
) {
    companion object {
        fun generateEmptyKeystore() = Keystore(0, "", "")
    }
}
