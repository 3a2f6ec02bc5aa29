/*
 * Gives modules one MessagesManager, shared through the application object.
 */
package com.eo.android_utils.messages

/** An application that owns the app-wide [MessagesManager]. */
interface MessagesApplication {
    val messagesManager: MessagesManager
}
