package com.dalralix.hotfix.app_hotfix

import android.app.Application
import android.content.Context
import android.content.Intent

import com.tencent.bugly.beta.Beta
import com.tencent.tinker.entry.DefaultApplicationLike

/**
 * The application delegate that AppHotfixApplication names, so Tinker can load a patched version
 * of it.
 */
class AppHotfixApplicationLike(
    application: Application,
    tinkerFlags: Int,
    tinkerLoadVerifyFlag: Boolean,
    applicationStartElapsedTime: Long,
    applicationStartMillisTime: Long,
    tinkerResultIntent: Intent?
) : DefaultApplicationLike(
    application, tinkerFlags, tinkerLoadVerifyFlag,
    applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent
) {

    override fun onBaseContextAttached(base: Context) {
        super.onBaseContextAttached(base)
        // 安装tinker
        Beta.installTinker(this)
    }

    override fun onCreate() {
        super.onCreate()
        // A start after a patch loads the patched libapp.so.
        FlutterPatch.flutterPatchInit(application)
    }
}
