package org.cynezo.dev.common

import kotlinx.serialization.Serializable

/**
 * The client profile sent to the service at login.
 */
@Serializable
class AppInfo(
    val os: String,
    val appId: Int,
    val version: String,
) {
    companion object {
        val linux = AppInfo("Linux", 1600001615, "3.2.10-25765")
    }
}
