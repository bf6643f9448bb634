/*
 * Registers the android_file_picker method channel and passes every call to one
 * AndroidFilePickerDelegate, which lives for the whole engine attachment. The activity binding
 * gives that delegate its activity and registers it for activity results and permission results.
 * Detaching clears the activity, and a full detach also removes the listeners.
 */
package com.prirovel.android_file_picker

import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** AndroidFilePickerPlugin */
class AndroidFilePickerPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  private lateinit var channel : MethodChannel
  private lateinit var delegate: AndroidFilePickerDelegate
  private lateinit var binding: ActivityPluginBinding

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "android_file_picker")
    channel.setMethodCallHandler(this)
    // Created once per engine attach, so pending call state survives activity config changes.
    delegate = AndroidFilePickerDelegate()
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    delegate.handleMethodCall(call, result)
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  /**
   * binding is set here and on reattach, and read again in onDetachedFromActivity, which must run
   * after this.
   */
  override fun onAttachedToActivity(@NonNull binding: ActivityPluginBinding) {
    this.binding = binding
    delegate.bindActivity(this.binding.activity)
    this.binding.addActivityResultListener(this.delegate)
    this.binding.addRequestPermissionsResultListener(this.delegate)
  }

  /**
   * Only the activity is cleared here; the listeners stay on the old binding.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    delegate.unbindActivity()
  }

  /**
   * The new binding gets the activity and the listeners, as in onAttachedToActivity.
   */
  override fun onReattachedToActivityForConfigChanges(@NonNull binding: ActivityPluginBinding) {
    this.binding = binding
    delegate.bindActivity(binding.activity)
    this.binding.addActivityResultListener(this.delegate)
    this.binding.addRequestPermissionsResultListener(this.delegate)
  }

  /**
   * Uses the binding saved by the last attach or reattach to remove the listeners.
   */
  override fun onDetachedFromActivity() {
    delegate.unbindActivity()
    this.binding.removeActivityResultListener(this.delegate)
    this.binding.removeRequestPermissionsResultListener(this.delegate)
  }
}
