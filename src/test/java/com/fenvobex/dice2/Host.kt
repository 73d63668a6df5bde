package com.fenvobex.dice2

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource

/**
 * Robolectric as the device: it gets the accelerometer and the pop sound's media info (a minute
 * long, so it plays on through a test) that a phone has, then starts MainActivity and lets the
 * main looper run the frames. player is the MediaPlayer that the activity creates.
 */
object Host {
    lateinit var player: MediaPlayer

    fun start(savedInstanceState: Bundle? = null): ActivityController<MainActivity> {
        val context = RuntimeEnvironment.getApplication()
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${context.packageName}/${R.raw.pop4}"),
            ShadowMediaPlayer.MediaInfo(60_000, 0)
        )
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        if (savedInstanceState == null) controller.setup() else controller.setup(savedInstanceState)
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
