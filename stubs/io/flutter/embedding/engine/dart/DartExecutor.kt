// Stand-in for Flutter's embedding (io.flutter.*, served by no registry): the engine's messenger.
// No Dart runs here: whoever plays the Dart side sends calls through handleMessageFromDart and
// gets the calls the plugins send through callsToDart.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's receiver of the calls plugins send, with their channel. */
    var callsToDart: ((channel: String, call: MethodCall) -> Unit)? = null

    val binaryMessenger: BinaryMessenger
        get() = this

    override fun send(channel: String, call: MethodCall) {
        callsToDart?.invoke(channel, call)
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands a call from the Dart side to its channel's handler; with none it is not implemented. */
    fun handleMessageFromDart(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}
