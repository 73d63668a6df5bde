/*
 * Checks shakes in two ways: through a running MainActivity, by sending readings through the
 * shadow sensor manager to the listeners registered there, and on a bare ShakeDetector whose
 * listener records each count. reading() puts all of the force along x, so the detector's computed
 * magnitude equals g, and turns milliseconds into the nanosecond timestamps the detector divides
 * back down.
 */
package com.fenvobex.dice2

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Vibrator
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ShakeDetectorTest {
    private val context = RuntimeEnvironment.getApplication()

    /** An accelerometer reading of g times gravity along x, at ms milliseconds. */
    private fun reading(g: Float, ms: Long) = SensorEventBuilder.newBuilder()
        .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        .setValues(floatArrayOf(g * SensorManager.GRAVITY_EARTH, 0f, 0f))
        .setTimestamp(ms * 1_000_000)
        .build()

    /** Sends firm shakes 600 ms apart through the sensor manager, as the accelerometer would. */
    private fun shake(times: Int, fromMs: Long) {
        val sensorManager = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // At 4 g each reading passes the 2.5 g threshold, and 600 ms spacing is longer than the
        // 500 ms slop, so every reading counts as a shake.
        for (i in 0 until times) sensorManager.sendSensorEventToListeners(reading(4f, fromMs + i * 600))
        Host.idle()
    }

    @Test
    fun aLongFirmShakeRollsAndVibrates() {
        val activity = Host.start().get()
        val sum = activity.findViewById<TextView>(R.id.textView2)
        val vibrator = shadowOf(context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        sum.text = ""
        // Shakes at 10000, 10600 and 11200 ms give counts 1, 2 and 3, and the activity neither
        // rolls nor vibrates yet.
        shake(3, 10_000)
        assertEquals("", sum.text.toString())
        assertFalse(vibrator.isVibrating)
        // At 11800 ms the count goes on to 4, being within 3000 ms of the last shake; at that
        // count the activity rolls one die and vibrates for 150 ms.
        shake(1, 11_800)
        assertTrue(sum.text.toString().toInt() in 1..6)
        assertEquals(150, vibrator.milliseconds)
    }

    @Test
    fun aPausedActivityHearsNoShakes() {
        val controller = Host.start()
        val sum = controller.get().findViewById<TextView>(R.id.textView2)
        // Paused before shaking: six counted shakes must neither roll nor vibrate.
        controller.pause()
        sum.text = ""
        shake(6, 10_000)
        assertEquals("", sum.text.toString())
        assertFalse(shadowOf(context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
    }

    @Test
    fun onlyFirmSpacedReadingsCountAndAPauseStartsAgain() {
        val counts = mutableListOf<Int>()
        val detector = ShakeDetector()
        detector.setOnShakeListener(object : ShakeDetector.OnShakeListener {
            override fun onShake(count: Int) {
                counts += count
            }
        })
        // 1 g and 1.8 g both stay under the 2.5 g threshold, so no shake is counted.
        detector.onSensorChanged(reading(1f, 10_000))   // gravity alone
        detector.onSensorChanged(reading(1.8f, 10_100)) // a phone carried
        assertEquals(listOf<Int>(), counts)
        // The first shake gives count 1; 10400 is within 500 ms of 10200 and is dropped, leaving
        // the last shake time at 10200, so 10800 gives count 2.
        detector.onSensorChanged(reading(4f, 10_200))
        detector.onSensorChanged(reading(4f, 10_400))   // too soon after the last shake
        detector.onSensorChanged(reading(4f, 10_800))
        assertEquals(listOf(1, 2), counts)
        // 14000 is 3200 ms after 10800, more than 3000, so the count starts again at 1.
        detector.onSensorChanged(reading(4f, 14_000))   // after a pause
        assertEquals(listOf(1, 2, 1), counts)
    }
}
