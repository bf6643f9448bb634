// Stand-in for Flutter's embedding (io.flutter.*, served by no registry): carries method calls
// between the platform and the Dart side as objects, with no byte codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Sends [call] on [channel] to the Dart side. */
    fun send(channel: String, call: MethodCall)

    /** Calls from the Dart side on [channel] go to [handler]; null removes it. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
