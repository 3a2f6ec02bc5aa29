/*
 * Forwards each new Huawei push token to JavaScript as an onNewToken event typed hms, through the
 * module's shared emit.
 */
package com.eo.react_native_eo_push_notifications

import com.facebook.react.bridge.Arguments
import com.huawei.hms.push.HmsMessageService

class HuaweiPushNotificationsService : HmsMessageService() {

    override fun onNewToken(token: String?) {
        super.onNewToken(token)

        val event = Arguments.createMap().apply {
            putString("type", RNEOPushNotificationsModule.TOKEN_TYPE_HMS)
            putString("token", token)
        }
        // emit does nothing until the module has stored its React context, so a token that arrives
        // earlier is dropped.
        RNEOPushNotificationsModule.emit(
                RNEOPushNotificationsModule.NEW_TOKEN_EVENT,
                event
        )
    }
}
