/*
 * Bridges the Flutter channel "app_hotfix" to Bugly and Beta upgrade-and-patch calls and to Tinker
 * process controls. onAttachedToEngine creates the channel and routes each call to onMethodCall,
 * which dispatches on the method name. Most branches read optional arguments, call a Bugly or Beta
 * static and reply with null. The Activity stored in onAttachedToActivity is shared by every
 * branch that needs a Context, so those calls need an attached activity first. When "init" asks
 * for it, patch progress events flow back to Dart through the same channel via invokeMethod, and
 * "restartApp" points Flutter at a patched library before relaunching the activity.
 */
package com.dalralix.hotfix.app_hotfix

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log

import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.tencent.bugly.beta.interfaces.BetaPatchListener
import com.tencent.tinker.lib.tinker.Tinker
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONException
import org.json.JSONObject

/** AppHotfixPlugin */
class AppHotfixPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Set only by onAttachedToActivity; because it is lateinit, reading it before attachment
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity
    private val TAG = "AppHotfixPlugin"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must open a channel with exactly this name to reach this handler.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "app_hotfix")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "exitApp" -> {
                // 关闭当前进程
                val activityManager =
                    activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Kills every process listed by runningAppProcesses other than the current one
                // first, so the current process is the last to go.
                for (info in activityManager.runningAppProcesses) {
                    if (info.pid != Process.myPid()) {
                        Process.killProcess(info.pid)
                    }
                }
                // Then the current process ends; System.exit(0) is a further exit path after it.
                Process.killProcess(Process.myPid())
                System.exit(0)
            }

            "restartApp" -> {
                // 重启应用
                this.activity.runOnUiThread {
                    // Runs inside the UI-thread block; it kills Tinker's processes other than the
                    // main one before the relaunch.
                    ShareTinkerInternals.killProcessExceptMain(activity)
                    Log.i(TAG, Tinker.with(activity).isMainProcess.toString())

                    // 初始化flutter热更新
                    FlutterPatch.flutterPatchInit(activity)
                    // 设置重启应用
                    val intent = Intent(activity, activity.javaClass)
                    // NEW_TASK with CLEAR_TASK clears the existing task and starts a fresh
                    // instance of the same Activity class, after flutterPatchInit has pointed the
                    // Flutter loader at any patched libapp.so.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    activity.startActivity(intent)

                    // The reply is sent from inside the UI-thread block, after the relaunch has
                    // been started.
                    result.success(null)
                }

            }

            "init" -> {
                // Each Beta flag falls back to a default when its argument is absent or null: true
                // for autoInit, autoCheckUpgrade, canAutoDownloadPatch and canAutoPatch, and false
                // for the two notification flags; hotfix and hotfix checking are always switched
                // on.
                Beta.autoInit = call.argument<Boolean>("autoInit") ?: true
                Beta.enableHotfix = true
                Beta.autoCheckHotfix = true
                Beta.autoCheckUpgrade = call.argument<Boolean>("autoCheckUpgrade") ?: true // 是否自动检查更新
                Beta.canAutoDownloadPatch = call.argument<Boolean>("canAutoDownloadPatch") ?: true // 是否自动下载补丁
                Beta.canAutoPatch = call.argument<Boolean>("canAutoPatch") ?: true // 是否自动合并补丁
                Beta.canNotifyUserRestart = call.argument<Boolean>("canNotifyUserRestart") ?: false
                Beta.enableNotification = call.argument<Boolean>("enableNotification") ?: false
                /*
                 *****************        下载进度监听        ***************************
                 */
                if (call.argument<Boolean>("betaPatchListener") == true) {
                    // Each callback forwards a Beta event to Dart by invoking the same-named
                    // method on the channel, so Dart needs handlers registered for these names.
                    Beta.betaPatchListener = object : BetaPatchListener {
                        override fun onPatchReceived(patchFile: String) {
                            // 收到补丁包
                            channel.invokeMethod("onPatchReceived", patchFile)
                        }

                        override fun onDownloadReceived(savedLength: Long, totalLength: Long) {
                            // 补丁下载进度等信息
                            val data = HashMap<String, Any>()
                            // Lengths reach Dart as a map, e.g. {savedLength: 512, totalLength:
                            // 2048} for a quarter-downloaded patch.
                            data["savedLength"] = savedLength
                            data["totalLength"] = totalLength
                            channel.invokeMethod("onDownloadReceived", data)
                        }

                        override fun onDownloadSuccess(msg: String) {
                            // 补丁包已下载好
                            channel.invokeMethod("onDownloadSuccess", msg)
                        }

                        override fun onDownloadFailure(msg: String) {
                            // 补丁包下载失败及失败信息
                            channel.invokeMethod("onDownloadFailure", msg)
                        }

                        override fun onApplySuccess(msg: String) {
                            // 补丁安装成功
                            channel.invokeMethod("onApplySuccess", msg)
                        }

                        override fun onApplyFailure(msg: String) {
                            // 补丁安装失败
                            channel.invokeMethod("onApplyFailure", msg)
                        }

                        override fun onPatchRollback() {
                            // 补丁回滚
                            channel.invokeMethod("onPatchRollback", null)
                        }
                    }
                }
                // Bugly is initialised only when appId is given, and the Beta flags above are set
                // before this call so Bugly.init sees them.
                if (call.hasArgument("appId")) {
                    // 初始化Bugly
                    Bugly.init(
                        activity, call.argument<String>("appId"), false
                    )
                }
                if (call.hasArgument("channel")) {
                    // 设置渠道号
                    Bugly.setAppChannel(activity, call.argument<String>("channel"))
                }
                result.success(null)
            }

            "putUserData" -> {
                // Both key and value must be present; otherwise nothing is stored, but the call
                // still replies success.
                if (call.hasArgument("key") && call.hasArgument("value")) {
                    Bugly.putUserData(
                        activity, call.argument<String>("key"), call.argument<String>("value")
                    )
                }
                result.success(null)
            }

            "setUserId" -> {
                if (call.hasArgument("userId")) {
                    Bugly.setUserId(activity, call.argument<String>("userId"))
                }
                result.success(null)
            }

            "setUserTag" -> {
                if (call.hasArgument("userTag")) {
                    // userTag is read as an Int, and because of the !! a present key must carry a
                    // non-null value.
                    Bugly.setUserTag(activity, call.argument<Int>("userTag")!!)
                }
                result.success(null)
            }

            "setAppChannel" -> {
                if (call.hasArgument("channel")) {
                    Bugly.setAppChannel(activity, call.argument<String>("channel"))
                }
                result.success(null)
            }

            "getTinkerId" -> {
                // Replies with the Tinker ID read from the app manifest.
                result.success(ShareTinkerInternals.getManifestTinkerID(activity))
            }

            "checkUpgrade" -> {
                // 检查最新应用版本 true是手动升级
                val isManual = call.argument<Boolean>("isManual") ?: false
                // Both flags default to false when absent; per the comment above, isManual true
                // means a manual upgrade check.
                val isSilence = call.argument<Boolean>("isSilence") ?: false
                Beta.checkUpgrade(isManual, isSilence)
                result.success(null)
            }

            "getHotfixUpgradeInfo" -> {
                val data = Beta.getHotfixUpgradeInfo()
                // A missing info object is answered with null, and return ends onMethodCall so
                // result is answered once.
                if (data == null) {
                    result.success(null)
                    return
                }

                // The fields are collected into a map and then into a JSON object, so Dart
                // receives one JSON string rather than a map.
                val dataMap = mutableMapOf<String, Any?>()
                dataMap["id"] = data.id
                dataMap["title"] = data.title
                dataMap["newFeature"] = data.newFeature
                dataMap["publishTime"] = data.publishTime
                dataMap["publishType"] = data.publishType
                dataMap["upgradeType"] = data.upgradeType
                dataMap["popTimes"] = data.popTimes
                dataMap["popInterval"] = data.popInterval
                dataMap["versionCode"] = data.versionCode
                dataMap["versionName"] = data.versionName
                dataMap["apkMd5"] = data.apkMd5
                dataMap["apkUrl"] = data.apkUrl
                dataMap["fileSize"] = data.fileSize
                dataMap["imageUrl"] = data.imageUrl
                dataMap["updateType"] = data.updateType

                val obj = JSONObject()
                try {
                    for ((key, value) in dataMap) {
                        // JSONObject.put with a null value removes the key, so null fields are
                        // absent from the string rather than present as null.
                        obj.put(key, value)
                    }
                } catch (e: JSONException) {
                    // A JSONException, such as one for a non-finite double, is only logged, and
                    // fields put before it stay in the string returned.
                    e.printStackTrace()
                }
                result.success(obj.toString())
            }

            "downloadPatch" -> {
                // This branch and the next two map one-to-one onto Beta's manual patch steps:
                // download, cancel, and apply the downloaded patch.
                Beta.downloadPatch()
                result.success(null)
            }

            "cancelDownload" -> {
                Beta.cancelDownload()
                result.success(null)
            }

            "applyDownloadedPatch" -> {
                Beta.applyDownloadedPatch()
                result.success(null)
            }

            "cleanTinkerPatch" -> {
                // 清除补丁
                Beta.cleanTinkerPatch(true)
                result.success(null)
            }

            "applyTinkerPatch" -> {
                // Without patchPath nothing is applied, yet success is still replied.
                if (call.hasArgument("patchPath")) {
                    // 加载指定的补丁
                    Beta.applyTinkerPatch(activity, call.argument<String>("patchPath"))
                }
                result.success(null)
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears the handler so the channel stops delivering calls to this instance.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Stores the Activity used as Context by every branch that needs one.
        this.activity = binding.activity
    }

    /**
     * The empty body keeps the old Activity reference until onReattachedToActivityForConfigChanges
     * replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Reuses the attach path to refresh the stored Activity.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
    }
}
