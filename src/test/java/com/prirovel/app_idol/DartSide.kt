package com.prirovel.app_idol

import android.app.IntentService
import android.os.Environment
import android.os.Looper
import com.tencent.bugly.beta.Beta
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowStatFs
import java.util.Collections

/**
 * Plays the Dart side of the app: launches MainActivity as Android would, sends calls on the
 * plugins' channels through the engine's messenger, and keeps the replies and the calls the
 * plugins send back.
 */
class DartSide {
    init {
        // As on a phone: the app's process has a pid and the data partition has room. Bugly names
        // a process whose /proc entry it cannot read by its pid, and starts Beta only in the
        // process of that name.
        ShadowProcess.setPid(PID)
        Beta.initProcessName = PID.toString()
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000)
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val engine = activity.flutterEngine!!
    val callsToDart: MutableList<Pair<String, MethodCall>> =
        Collections.synchronizedList(mutableListOf())

    init {
        engine.dartExecutor.callsToDart = { channel, call -> callsToDart.add(channel to call) }
    }

    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        engine.dartExecutor.handleMessageFromDart(channel, MethodCall(method, arguments), reply)
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    /** Runs the services the app started, as Android would; Robolectric only records them. */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    fun runStartedServices() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedService ?: break
            val service = Class.forName(intent.component!!.className)
            if (IntentService::class.java.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service as Class<IntentService>, intent).create().handleIntent()
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * What came back for one call: nothing yet, a success value, an error or not implemented. A
     * second reply throws, as Flutter's does.
     */
    class Reply : MethodChannel.Result {
        @Volatile var kind: String? = null
        @Volatile var value: Any? = null
        @Volatile var errorCode: String? = null
        @Volatile var errorMessage: String? = null

        override fun success(result: Any?) {
            check(kind == null) { "Reply already submitted" }
            value = result
            kind = "success"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            check(kind == null) { "Reply already submitted" }
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            kind = "error"
        }

        override fun notImplemented() {
            check(kind == null) { "Reply already submitted" }
            kind = "notImplemented"
        }

        /** Waits up to [millis] for a reply that comes from another thread. */
        fun await(millis: Long): Reply {
            val end = System.currentTimeMillis() + millis
            while (kind == null && System.currentTimeMillis() < end) Thread.sleep(10)
            return this
        }

        override fun toString(): String = when (kind) {
            "success" -> "success: $value"
            "error" -> "error: $errorCode $errorMessage"
            null -> "no reply"
            else -> kind!!
        }
    }

    companion object {
        const val PID = 4242
    }
}
