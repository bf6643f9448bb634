/*
 * Checks the app_hotfix channel's calls one at a time through DartSide, with each test using its
 * own DartSide. The calls covered are user data sent to CrashReport, the upgrade and hotfix-info
 * calls, the patch calls, restarting and exiting the app, and FlutterPatch pointing the Flutter
 * loader at a patched libapp.so. Tests that need Bugly running call init first through startBugly.
 * Results are read back from Bugly's getters, from Robolectric shadows and, for the Flutter
 * loader, from a private field read by reflection.
 */
package com.dalralix.hotfix.app_hotfix

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.prirovel.app_idol.DartSide
import com.prirovel.app_idol.MainActivity
import com.tencent.bugly.beta.Beta
import com.tencent.bugly.beta.upgrade.BetaGrayStrategy
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.bugly.proguard.B
import com.tencent.bugly.proguard.x
import com.tencent.bugly.proguard.y
import com.tencent.tinker.lib.tinker.Tinker
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.loader.FlutterApplicationInfo
import io.flutter.embedding.engine.loader.FlutterLoader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class AppHotfixPluginTest {
    private val dart = DartSide()

    private fun startBugly() {
        // Init with an app id, so the CrashReport and Beta calls in the tests act on a started
        // Bugly.
        dart.call("app_hotfix", "init", mapOf("appId" to "900000001", "autoCheckUpgrade" to false))
    }

    @Test
    fun userDataReachesBuglyOnlyWithItsArgument() {
        startBugly()
        val context = dart.activity
        val userId = CrashReport.getUserId()
        val userTag = CrashReport.getUserSceneTagId(context)
        // Each call lacks the argument it needs, so the values captured above must be unchanged
        // afterwards.
        dart.call("app_hotfix", "putUserData", mapOf("key" to "level"))
        dart.call("app_hotfix", "setUserId", mapOf())
        dart.call("app_hotfix", "setUserTag", mapOf())
        assertTrue(CrashReport.getAllUserDataKeys(context).isEmpty())
        assertEquals(userId, CrashReport.getUserId())
        assertEquals(userTag, CrashReport.getUserSceneTagId(context))

        // The user tag is sent as an Int, and getUserSceneTagId returns that same Int.
        for ((method, arguments) in listOf("putUserData" to mapOf("key" to "level", "value" to "7"),
                "setUserId" to mapOf("userId" to "u-1"), "setUserTag" to mapOf("userTag" to 12),
                "setAppChannel" to mapOf("channel" to "web"))) {
            assertEquals("success: null", dart.call("app_hotfix", method, arguments).toString())
        }
        assertEquals("7", CrashReport.getUserData(context, "level"))
        assertEquals("u-1", CrashReport.getUserId())
        assertEquals(12, CrashReport.getUserSceneTagId(context))
        assertEquals("web", CrashReport.getAppChannel())
    }

    @Test
    fun upgradeCallsAnswerAndHotfixInfoComesAsJson() {
        startBugly()
        assertEquals("success: null", dart.call("app_hotfix", "checkUpgrade").toString())
        assertEquals("success: null",
            dart.call("app_hotfix", "checkUpgrade", mapOf("isManual" to true, "isSilence" to true)).toString())
        assertEquals("success: null", dart.call("app_hotfix", "getHotfixUpgradeInfo").toString())

        // Bugly keeps the hotfix strategy its server sent; this one is stored as it would be.
        val strategy = BetaGrayStrategy()
        val version = y().apply { d = 136; e = "3.3.1"; j = "md5" }
        strategy.a = B("Fix", "Faster start", 1700000000000L, 2, version, x(), 1, 3, 0L, x(), "",
            hashMapOf(), "patch-1", 0, 0L, 1)
        // Stores the strategy where Bugly reads it, so Beta.getHotfixUpgradeInfo has something to
        // return. Most JSON fields are then compared against that info rather than against the
        // literals.
        com.tencent.bugly.beta.global.a.a<android.os.Parcelable>("hotfix.strategy.bch", strategy as android.os.Parcelable)
        val info = Beta.getHotfixUpgradeInfo()
        // The reply value is a JSON string. Its id and versionName are checked against the values
        // stored in the strategy above.
        val json = JSONObject(dart.call("app_hotfix", "getHotfixUpgradeInfo").value as String)
        assertEquals(info.title, json.getString("title"))
        assertEquals(info.newFeature, json.getString("newFeature"))
        assertEquals(info.publishTime, json.getLong("publishTime"))
        assertEquals(info.versionCode, json.getInt("versionCode"))
        assertEquals(info.updateType, json.getInt("updateType"))
        assertEquals("patch-1", json.getString("id"))
        assertEquals("3.3.1", json.getString("versionName"))
    }

    @Test
    fun patchCallsAnswerNull() {
        startBugly()
        // Each method is called with no arguments and must still answer success with null.
        for (method in listOf("downloadPatch", "cancelDownload", "applyDownloadedPatch", "cleanTinkerPatch", "applyTinkerPatch")) {
            assertEquals(method, "success: null", dart.call("app_hotfix", method).toString())
        }
        // Without patchPath nothing is handed to Tinker.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }

    @Test
    fun restartAppRelaunchesTheActivityInANewTask() {
        assertEquals("success: null", dart.call("app_hotfix", "restartApp").toString())
        val intent = shadowOf(dart.activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // Together the two flags start MainActivity as the root of a new task and clear the old
        // task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
    }

    @Test
    @Suppress("DEPRECATION")
    fun exitAppKillsTheOtherProcessesThenItsOwnAndExits() {
        val activityManager = dart.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A second process of the app is listed beside this one, whose pid is DartSide.PID, so
        // exitApp has both processes to kill.
        shadowOf(activityManager).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo("com.sollafen.member:patch", 5001, null),
            ActivityManager.RunningAppProcessInfo("com.sollafen.member", DartSide.PID, null)))
        val securityManager = System.getSecurityManager()
        // The security manager turns System.exit into a SecurityException that carries the status,
        // so the test JVM keeps running. checkPermission does nothing, so installing and later
        // restoring the manager is allowed.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            dart.call("app_hotfix", "exitApp")
            fail("the process did not end")
        } catch (e: SecurityException) {
            assertEquals("exit 0", e.message)
        } finally {
            System.setSecurityManager(securityManager)
        }
        assertTrue(ShadowProcess.wasKilled(5001) && ShadowProcess.wasKilled(DartSide.PID))
    }

    @Test
    fun flutterPatchPointsFlutterAtALoadedPatchsLibapp() {
        val context = dart.activity
        // Before any patch is loaded, the loader's AOT library name is the plain libapp.so.
        assertEquals("libapp.so", aotSharedLibraryName())

        val tinker = Tinker.with(context)
        val result = tinker.tinkerLoadResultIfPresent
        // The patch's library is keyed by lib/<first supported ABI>/libapp.so. The test later
        // writes the file under that same name.
        val name = "lib/${Build.SUPPORTED_ABIS[0]}/libapp.so"
        result.libraryDirectory = File(context.filesDir, "tinker/patch-1/lib")
        result.libs = hashMapOf(name to "0")
        // Marks Tinker as loaded with this hand-filled result, without loading a real patch.
        tinker.isTinkerLoaded = true
        // The listed library is not on disk yet.
        FlutterPatch.flutterPatchInit(context)
        assertEquals("libapp.so", aotSharedLibraryName())

        val library = File(result.libraryDirectory, name)
        library.parentFile!!.mkdirs()
        library.writeText("patched")
        FlutterPatch.flutterPatchInit(context)
        // Once the file exists, flutterPatchInit replaces the name with the library's full path.
        assertEquals(library.path, aotSharedLibraryName())
    }

    private fun aotSharedLibraryName(): String {
        // flutterApplicationInfo is private in FlutterLoader, so it is read by reflection from the
        // injector's loader.
        val field = FlutterLoader::class.java.getDeclaredField("flutterApplicationInfo")
        field.isAccessible = true
        return (field[FlutterInjector.instance().flutterLoader()] as FlutterApplicationInfo).aotSharedLibraryName
    }
}
