/*
 * Robolectric tests drive the steps channel through DartSide and compare the text of each reply.
 * The first test checks that registration fails until a step counter sensor exists, that repeated
 * registration leaves a single listener, that sensor events feed getSteps, and that unregistering
 * removes the listener. The second test checks the version and startup-time replies, an unknown
 * method, and registration after the plugins are detached from the activity.
 */
package com.sollafen.steps

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import com.prirovel.app_idol.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class StepsPluginTest {
    private val dart = DartSide()

    @Test
    fun stepCounterEventsReachGetStepsWhileRegistered() {
        val sensorManager = shadowOf(dart.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // With no step counter sensor added to the shadow manager yet, registration replies false.
        assertEquals("success: false", dart.call("steps", "registerStepsManager").toString())
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensorManager.addSensor(sensor)

        assertEquals("success: true", dart.call("steps", "registerStepsManager").toString())
        assertEquals("success: true", dart.call("steps", "registerStepsManager").toString())
        // single() throws unless exactly one listener is registered, so registering twice must not
        // add a second one.
        val listener = sensorManager.listeners.single()
        assertTrue(sensorManager.hasListener(listener, sensor))
        sensorManager.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(sensor, floatArrayOf(1234.9f)).build())
        // The event value 1234.9 comes back as 1234, so the count is truncated rather than
        // rounded.
        assertEquals("success: 1234", dart.call("steps", "getSteps").toString())

        assertEquals("success: null", dart.call("steps", "unregisterStepsManager").toString())
        assertTrue(sensorManager.listeners.isEmpty())
        dart.call("steps", "registerStepsManager")
        // Registering after unregistering installs a new listener object instead of reusing the
        // old one.
        assertNotSame(listener, sensorManager.listeners.single())
    }

    @Test
    fun versionStartupTimeUnknownMethodsAndRegisterWithoutActivity() {
        assertEquals("success: Android ${Build.VERSION.RELEASE}", dart.call("steps", "getPlatformVersion").toString())
        // The expected value is wall-clock milliseconds minus milliseconds since boot, in whole
        // seconds. For example, 90,500 − 500 gives 90,000 ms, which is 90.
        val bootSeconds = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000
        assertEquals("success: $bootSeconds", dart.call("steps", "getSystemStartupTime").toString())
        assertEquals("notImplemented", dart.call("steps", "getDistance").toString())

        // Detaching calls onDetachedFromActivity on every ActivityAware plugin, so registration
        // afterwards finds no activity and replies false.
        dart.engine.plugins.detachFromActivity()
        assertEquals("success: false", dart.call("steps", "registerStepsManager").toString())
    }
}
