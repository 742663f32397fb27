// Stand-in for Google Play services' WearableListenerService: the Wear host binds it and calls
// onMessageReceived for each message; the host itself is not part of this build.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

abstract class WearableListenerService : Service() {
    override fun onBind(intent: Intent?): IBinder = Binder()
    open fun onMessageReceived(event: MessageEvent) {}
}
