/*
 * Add handlers to the context's lists; the reader runs every message handler per message and every
 * kick handler per kick.
 */
package org.cynezo.dev.ext

import org.cynezo.dev.BotContext
import org.cynezo.dev.event.AbstractEventHandler
import org.cynezo.dev.event.MessageEvent
import org.cynezo.dev.org.lagrange.dev.event.KickEvent

fun BotContext.onMessageEvent(handler: AbstractEventHandler<MessageEvent>) {
    messageHandlers += handler
}

fun BotContext.onKickMessageEvent(handler: AbstractEventHandler<KickEvent>) {
    kickHandlers += handler
}
