package com.fenvobex.dice2

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Turns accelerometer events into shakes. A reading whose acceleration passes SHAKE_THRESHOLD
 * times gravity counts as one shake, unless it comes within SHAKE_SLOP_MS of the last one counted.
 * After SHAKE_RESET_MS without a shake the count starts again at 1.
 */
class ShakeDetector : SensorEventListener {
    private var listener: OnShakeListener? = null
    private var shakeTime = 0L
    private var shakeCount = 0

    fun setOnShakeListener(listener: OnShakeListener) {
        this.listener = listener
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        val gX = event.values[0] / SensorManager.GRAVITY_EARTH
        val gY = event.values[1] / SensorManager.GRAVITY_EARTH
        val gZ = event.values[2] / SensorManager.GRAVITY_EARTH
        // 1 for a phone at rest, whichever way it lies.
        val gForce = sqrt(gX * gX + gY * gY + gZ * gZ)
        if (gForce < SHAKE_THRESHOLD) return
        // Event timestamps are in nanoseconds.
        val now = event.timestamp / 1_000_000
        if (shakeCount > 0 && now < shakeTime + SHAKE_SLOP_MS) return
        if (now > shakeTime + SHAKE_RESET_MS) shakeCount = 0
        shakeTime = now
        shakeCount++
        listener?.onShake(shakeCount)
    }

    interface OnShakeListener {
        fun onShake(count: Int)
    }

    companion object {
        // Walking or carrying the phone stays well below this; a firm shake passes it.
        private const val SHAKE_THRESHOLD = 2.5f
        private const val SHAKE_SLOP_MS = 500
        private const val SHAKE_RESET_MS = 3000
    }
}
