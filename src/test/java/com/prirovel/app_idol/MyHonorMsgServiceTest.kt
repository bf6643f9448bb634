/*
 * Finds the service the manifest declares in this package for the push messaging event and builds
 * it through Robolectric. It then checks that every new token, null included, is logged under the
 * HonorMessageService tag.
 */
package com.prirovel.app_idol

import android.app.Service
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MyHonorMsgServiceTest {

    @Test
    fun theDeclaredPushServiceTakesANewToken() {
        val context = RuntimeEnvironment.getApplication()
        val event = Intent("com.hihonor.push.action.MESSAGING_EVENT").setPackage(context.packageName)
        // single() also checks that exactly one service in the package handles that action.
        val declared = context.packageManager.queryIntentServices(event, 0).single().serviceInfo
        assertEquals(MyHonorMsgService::class.java.name, declared.name)

        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(declared.name) as Class<Service>).create().get()
            as MyHonorMsgService
        service.onNewToken("token-1")
        // A null token is logged as the text "null".
        service.onNewToken(null)
        assertEquals(listOf("new token: token-1", "new token: null"),
            ShadowLog.getLogsForTag("HonorMessageService").map { it.msg })
    }
}
