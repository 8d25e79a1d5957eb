/*
 * Callback type; BotContext passes itself and the event to each handler.
 */
package org.cynezo.dev.event

import org.cynezo.dev.BotContext

interface AbstractEventHandler<T> {
    suspend fun handle(bot: BotContext, event: T)
}
