package com.sollafen.steps

import android.os.Build

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class StepsPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel used for the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the plugin is detached from the Flutter Engine
  private lateinit var channel : MethodChannel

  /**
   * Lives as long as the plugin, so a registered listener and its count outlast activity changes.
   */
  private val delegate = StepsDelegate()

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The name "steps" must match the channel opened on the Dart side.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "steps")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Answered here; every other method goes to the delegate.
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else {
      delegate.handleMethodCall(call, result)
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    delegate.unregisterStepsManager()
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The delegate gets the sensor service from this activity, which is null between detach and
    // reattach.
    delegate.activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    delegate.activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    delegate.activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    delegate.activity = null
  }
}
