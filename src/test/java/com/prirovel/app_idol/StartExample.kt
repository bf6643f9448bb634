package com.prirovel.app_idol

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app and plays its Dart side: outside the default test run, started as the README
 * says. Sends each call of -Dcalls ("channel method [JSON arguments]", separated by ';') and prints
 * its reply and the calls the plugins send back to Dart.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val dart = DartSide()
        dart.engine.dartExecutor.callsToDart = { channel, call ->
            println("to Dart on $channel: ${call.method} ${call.arguments}")
        }
        for (line in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (channel, method, json) = (line.split(Regex("\\s+"), 3) + "").take(3)
            val arguments = if (json.isBlank()) null else toMap(JSONObject(json))
            val reply = dart.call(channel, method, arguments).await(2000)
            dart.runStartedServices()
            println("$channel $method -> $reply")
        }
    }

    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key ->
            when (val value = json.get(key)) {
                is JSONArray -> (0 until value.length()).map { value.get(it) }
                JSONObject.NULL -> null
                else -> value
            }
        }
}
