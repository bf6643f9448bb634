// Stand-in for Flutter's embedding (io.flutter.*, served by no registry): a call on a method
// channel, its arguments a map (or null) as the Dart side sends them.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    /** The argument under [key], or null when it or the arguments are absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?

    fun hasArgument(key: String): Boolean = (arguments as Map<*, *>?)?.containsKey(key) ?: false
}
