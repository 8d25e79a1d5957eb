package org.cynezo.dev.org.lagrange.dev.event

import kotlinx.serialization.Serializable

/**
 * The service ended the session; the connection is already closed when handlers get it.
 */
class KickEvent(val message: KickMessage)

@Serializable
data class KickMessage(val errorMessage: String)
