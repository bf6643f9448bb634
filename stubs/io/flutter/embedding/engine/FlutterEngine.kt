// Stand-in for Flutter's embedding (io.flutter.*, served by no registry): an engine with no Dart VM
// or renderer. It keeps the plugins, their channels and their activity attachment.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val plugins = FlutterEngineConnectionRegistry(dartExecutor)

    fun destroy() {
        plugins.destroy()
    }
}

class FlutterEngineConnectionRegistry(dartExecutor: DartExecutor) {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
    private val pluginBinding = FlutterPlugin.FlutterPluginBinding(dartExecutor.binaryMessenger)
    private var activityBinding: ActivityPluginBinding? = null

    /** Attaches [plugin] to the engine, and to the activity when there is one; once per class. */
    fun add(plugin: FlutterPlugin) {
        if (has(plugin.javaClass)) return
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(pluginBinding)
        val binding = activityBinding
        if (plugin is ActivityAware && binding != null) plugin.onAttachedToActivity(binding)
    }

    fun has(pluginClass: Class<out FlutterPlugin>): Boolean = plugins.containsKey(pluginClass)

    /**
     * Flutter's registry takes an exclusive component and a lifecycle here, and after a
     * configuration change it reattaches plugins through onReattachedToActivityForConfigChanges.
     * This stub never calls either config-change callback: it always detaches fully and then calls
     * onAttachedToActivity.
     */
    fun attachToActivity(activity: Activity) {
        detachFromActivity()
        val binding = ActivityPluginBinding(activity)
        activityBinding = binding
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    fun detachFromActivity() {
        if (activityBinding == null) return
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        activityBinding = null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityBinding?.onActivityResult(requestCode, resultCode, data) ?: false

    fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ): Boolean =
        activityBinding?.onRequestPermissionsResult(requestCode, permissions, grantResults) ?: false

    fun destroy() {
        detachFromActivity()
        plugins.values.forEach { it.onDetachedFromEngine(pluginBinding) }
        plugins.clear()
    }
}
