/*
 * Wraps one received message for handlers registered through onMessageEvent.
 */
package org.cynezo.dev.event

import org.cynezo.dev.message.Message

class MessageEvent(val message: Message)
