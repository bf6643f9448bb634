/*
 * Receives Honor push token updates and passes each new token straight to the base service.
 */
package cn.syledor.dalralix.adwallet

import com.hihonor.push.sdk.HonorMessageService

/**
 * 荣耀消息服务
 */
class MyHonorMsgService : HonorMessageService() {
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
    }
}
