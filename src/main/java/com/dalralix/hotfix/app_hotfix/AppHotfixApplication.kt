package com.dalralix.hotfix.app_hotfix

import com.tencent.tinker.loader.app.TinkerApplication

/**
 * The delegate is named as a string so Tinker can load the patched version of it.
 */
class AppHotfixApplication : TinkerApplication(15,
        "com.dalralix.hotfix.app_hotfix.AppHotfixApplicationLike",
        "com.tencent.tinker.loader.TinkerLoader", false)
