/*
 * Drives the app_hotfix channel's init call through DartSide and checks what it leaves in Beta's
 * static flags and in CrashReport, first with no arguments and then with every option set. It then
 * hands an unsigned patch to applyTinkerPatch and runs the started services, so Tinker's patch
 * service and the result service actually execute, and expects one onApplyFailure call back to
 * Dart. Last it fires each callback of the listener that the second init installed and checks what
 * each forwards. The listener checks depend on that second init, which passes betaPatchListener
 * true.
 */
package com.dalralix.hotfix.app_hotfix

import com.prirovel.app_idol.DartSide
import com.tencent.bugly.beta.Beta
import com.tencent.bugly.crashreport.CrashReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Alone in its test JVM: Bugly can be started only once in a process. */
@RunWith(RobolectricTestRunner::class)
class AppHotfixInitTest {

    @Test
    fun initSetsBetaStartsBuglyWithAnAppIdAndForwardsPatchEvents() {
        val dart = DartSide()

        // With no arguments init still answers success and falls back to defaults: the flags
        // below, no listener and the app id "unknown".
        assertEquals("success: null", dart.call("app_hotfix", "init").toString())
        assertTrue(Beta.autoInit && Beta.enableHotfix && Beta.autoCheckHotfix && Beta.autoCheckUpgrade)
        assertTrue(Beta.canAutoDownloadPatch && Beta.canAutoPatch)
        assertFalse(Beta.canNotifyUserRestart || Beta.enableNotification)
        assertNull(Beta.betaPatchListener)
        assertEquals("unknown", CrashReport.getAppID())

        // A second init in the same process overwrites the flags and the app id set by the first.
        dart.call("app_hotfix", "init", mapOf(
            "appId" to "900000001", "channel" to "store", "autoInit" to true,
            "autoCheckUpgrade" to false, "canAutoDownloadPatch" to false, "canAutoPatch" to false,
            "canNotifyUserRestart" to true, "enableNotification" to true, "betaPatchListener" to true
        ))
        assertFalse(Beta.autoCheckUpgrade || Beta.canAutoDownloadPatch || Beta.canAutoPatch)
        assertTrue(Beta.canNotifyUserRestart && Beta.enableNotification)
        assertEquals("900000001", CrashReport.getAppID())
        assertEquals("store", CrashReport.getAppChannel())

        // Tinker's patch service refuses this unsigned patch; Bugly's result service reports it.
        val patch = File(dart.activity.cacheDir, "patch.apk")
        ZipOutputStream(patch.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/package_meta.txt"))
            it.write("platform=all\n".toByteArray())
        }
        dart.call("app_hotfix", "applyTinkerPatch", mapOf("patchPath" to patch.path))
        dart.runStartedServices()
        // single() also checks that exactly one call reached Dart: the failure report and nothing
        // else.
        val (channel, call) = dart.callsToDart.single()
        assertEquals("app_hotfix" to "onApplyFailure", channel to call.method)
        assertTrue(call.arguments.toString().contains("isSuccess:false"))

        dart.callsToDart.clear()
        with(Beta.betaPatchListener) {
            onPatchReceived("p")
            // The two lengths reach Dart as a map with the keys savedLength and totalLength, while
            // onPatchRollback sends null arguments.
            onDownloadReceived(2048, 8192)
            onDownloadSuccess("s")
            onDownloadFailure("f")
            onApplySuccess("a")
            onPatchRollback()
        }
        assertEquals(
            listOf(
                "onPatchReceived p", "onDownloadReceived {savedLength=2048, totalLength=8192}",
                "onDownloadSuccess s", "onDownloadFailure f", "onApplySuccess a", "onPatchRollback null"
            ),
            dart.callsToDart.map { "${it.second.method} ${it.second.arguments}" })
    }
}
