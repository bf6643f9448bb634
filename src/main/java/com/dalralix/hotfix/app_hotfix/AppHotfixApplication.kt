/*
 * Application entry that hands startup to Tinker's loader with all patch types enabled and
 * delegates app logic to the named ApplicationLike class.
 */
package com.dalralix.hotfix.app_hotfix

import com.tencent.tinker.loader.app.TinkerApplication
import com.tencent.tinker.loader.shareutil.ShareConstants

class AppHotfixApplication : TinkerApplication(ShareConstants.TINKER_ENABLE_ALL,
        "com.dalralix.hotfix.app_hotfix.AppHotfixApplicationLike",
        "com.tencent.tinker.loader.TinkerLoader", false)
