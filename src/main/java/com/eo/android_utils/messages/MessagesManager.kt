package com.eo.android_utils.messages

import android.os.Handler

/** Delivers the app's messages through [handler], on that handler's thread. */
class MessagesManager(val handler: Handler)
