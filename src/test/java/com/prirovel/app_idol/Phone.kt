package com.prirovel.app_idol

import android.app.ActivityManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager

/**
 * The memory class of a phone rather than Robolectric's 16, below which Bugly refuses patches.
 * Named in robolectric.properties, so it holds from the start of the app.
 */
@Implements(ActivityManager::class)
class PhoneActivityManager : ShadowActivityManager() {
    @Implementation
    override fun getMemoryClass(): Int = 256
}
