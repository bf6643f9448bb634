// Stand-in for the Honor push SDK's HonorMessageService (com.hihonor.mcs:push, served only from
// Honor's own repository): a service that gets the push token. No push system calls it here.
package com.hihonor.push.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

abstract class HonorMessageService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String?) {
        Log.i("HonorMessageService", "new token: $token")
    }
}
