/*
 * Receives Honor push tokens and hands each new one only to the base service.
 */
package com.prirovel.app_idol

import com.hihonor.push.sdk.HonorMessageService

class MyHonorMsgService : HonorMessageService() {
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
    }


}
