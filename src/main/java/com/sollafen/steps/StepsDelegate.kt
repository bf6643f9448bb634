/*
 * Exposes the device step counter sensor to Flutter method calls. handleMethodCall dispatches by
 * method name. registerStepsManager gets the sensor service from the current activity and attaches
 * a listener that caches the latest reading in stepCount, which getSteps returns.
 * unregisterStepsManager detaches that listener and clears sensorManager, so a later registration
 * starts over.
 */
package com.sollafen.steps

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class StepsDelegate {

    var activity: Activity? = null

    private lateinit var stepCounterListener: SensorEventListener

    private var stepCount: Int = 0

    private var sensorManager: SensorManager? = null


    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result){
        when (call.method) {
            "registerStepsManager" -> registerStepsManager(result)
            "unregisterStepsManager" -> {
                unregisterStepsManager()
                result.success(null)
            }
            "getSystemStartupTime" -> getSystemStartupTime(result)
            "getSteps" -> getSteps(result)
            else -> result.notImplemented()
        }
    }

    private fun registerStepsManager(result: MethodChannel.Result) {
        // A non-null sensorManager means a listener is attached, so repeat calls report true
        // without registering twice.
        if (sensorManager == null) {
            sensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
            val sensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
            if (sensor == null) {
                // With no activity or no step counter nothing is registered; a later call tries
                // again.
                sensorManager = null
                result.success(false)
                return
            }
            stepCounterListener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // The step counter reports steps since reboot in values[0], so this is a
                    // cumulative total, not steps since registration.
                    stepCount = event.values[0].toInt()
                    Log.e("StepsDelegate", "stepCount：$stepCount")
                }

                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
                    Log.e("Counter-Accuracy", "${sensor.name}---$accuracy")
                }
            }
            sensorManager?.registerListener(
                    stepCounterListener,
                    sensor,
                    SensorManager.SENSOR_DELAY_FASTEST
            )
            result.success(true)
        } else{
            result.success(true)
        }
    }

    private fun getSteps(result: MethodChannel.Result) {
        // Returns 0 until the first sensor event arrives, and keeps the last value after
        // unregistering.
        result.success(stepCount)
    }

    fun unregisterStepsManager() {
        Log.e("unregisterStepsManager", "unregisterStepsManager")
        if (sensorManager != null) {
            // sensorManager is only non-null once the listener was assigned, so the lateinit field
            // is initialised here.
            sensorManager!!.unregisterListener(stepCounterListener)
        }
        sensorManager = null
    }

    // Device boot time as epoch seconds
    private fun getSystemStartupTime(result: MethodChannel.Result){
        // With 1,700,000,000,000 ms wall time and 3,600,000 ms since boot, this gives
        // 1,699,996,400; integer division drops leftover milliseconds.
        result.success(
                (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000)
    }

}
