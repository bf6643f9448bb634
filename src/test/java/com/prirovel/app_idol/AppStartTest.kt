/*
 * Starts the app the way DartSide does and checks that the application is AppHotfixApplication and
 * that Tinker is installed. It then checks that all three plugins are registered on the engine,
 * each answering one call on its channel.
 */
package com.prirovel.app_idol

import com.dalralix.hotfix.app_hotfix.AppHotfixApplication
import com.dalralix.hotfix.app_hotfix.AppHotfixPlugin
import com.prirovel.android_file_picker.AndroidFilePickerPlugin
import com.sollafen.steps.StepsPlugin
import com.tencent.tinker.lib.tinker.Tinker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startRegistersThePluginsAndInstallsTinker() {
        val dart = DartSide()

        assertTrue(RuntimeEnvironment.getApplication() is AppHotfixApplication)
        assertTrue(Tinker.isTinkerInstalled())
        for (plugin in listOf(AppHotfixPlugin::class.java, AndroidFilePickerPlugin::class.java, StepsPlugin::class.java)) {
            assertTrue(plugin.simpleName, dart.engine.plugins.has(plugin))
        }
        assertEquals("success: base-3.3.0", dart.call("app_hotfix", "getTinkerId").toString())
        // An unknown method on the file-picker channel still reaches its plugin, which answers
        // notImplemented.
        assertEquals("notImplemented", dart.call("android_file_picker", "unknown").toString())
        assertEquals("success: 0", dart.call("steps", "getSteps").toString())
    }
}
