// Stand-in for Flutter's embedding (io.flutter.*, served by no registry): the activity a plugin is
// attached to, and the listeners that get that activity's results.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    private val activityResultListeners = LinkedHashSet<PluginRegistry.ActivityResultListener>()
    private val permissionsResultListeners =
        LinkedHashSet<PluginRegistry.RequestPermissionsResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.add(listener)
    }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.remove(listener)
    }

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionsResultListeners.add(listener)
    }

    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionsResultListeners.remove(listener)
    }

    /** Every listener gets the result; true when one of them handled it. */
    internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityResultListeners.toList()
            .map { it.onActivityResult(requestCode, resultCode, data) }.any { it }

    internal fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ): Boolean = permissionsResultListeners.toList()
        .map { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }.any { it }
}
