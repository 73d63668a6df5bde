/*
 * Hosts the dice view full screen and wires its controls: a roll button and a tap on the total,
 * buttons that step the dice count between 1 and 6, and mute and scatter toggles. Rolls also come
 * from accelerometer shakes, seen by a ShakeDetector listener registered only between onResume and
 * onPause. Dice count, mute and scatter come from the saved instance state when present, otherwise
 * from default shared preferences, which onPause rewrites.
 */
package com.fenvobex.dice2

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.preference.PreferenceManager
import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    private lateinit var preferences: SharedPreferences
    private lateinit var vibrator: Vibrator
    private lateinit var sensorManager: SensorManager
    private lateinit var accelerometer: Sensor
    private lateinit var shakeDetector: ShakeDetector
    // One player reused for every roll's sound; released in onDestroy.
    private lateinit var player: MediaPlayer
    private var mute = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        shakeDetector = ShakeDetector()
        // Counts under 4 are only logged; from 4 the shake requests an animated roll, which
        // DiceView ignores while one runs, and vibrates for 150 ms at amplitude 255, the maximum,
        // either way.
        shakeDetector.setOnShakeListener(object : ShakeDetector.OnShakeListener {
            override fun onShake(count: Int) {
                Log.i("Shake", count.toString())
                if (count < 4) return
                diceView.randomize(true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(
                        VibrationEffect.createOneShot(
                            150,
                            255
                        )
                    )
                } else {
                    //deprecated in API 26
                    vibrator.vibrate(150)
                }
            }
        })
        player = MediaPlayer.create(this, R.raw.pop4)
        // Must precede setContentView, so the window is configured before any view is touched.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_main)

        // Called once per roll from DiceView's onDraw: shows the total and plays the sound unless
        // muted.
        diceView.callback = object : DiceView.Callback {
            override fun onDiceChanged(sum: Int) {
                textView2.text = sum.toString()
                if (!mute) player.start()
            }
        }
        imageView10.setOnClickListener {
            diceView.randomize(true)
        }
        imageView2.setOnClickListener {
            // Floor of one die; the reroll gives the new count a fresh total.
            if (diceView.diceCount>1) {
                diceView.diceCount -= 1
                textView.text = diceView.diceCount.toString()
                // Rerolls without the shrink so the new count gets fresh values, even while a
                // roll is still animating.
                diceView.randomize(false)
            }
        }
        imageView3.setOnClickListener {
            // Ceiling of six matches DiceView's six value slots and layouts.
            if (diceView.diceCount<6) {
                diceView.diceCount += 1
                textView.text = diceView.diceCount.toString()
                diceView.randomize(false)
            }
        }
        // Tapping the total rolls through the same handler as imageView10.
        textView2.setOnClickListener {
            imageView10.performClick()
        }
        imageView.setOnClickListener {
            mute = !mute
            imageView.setImageResource(if (mute) R.drawable.ic_sound_off else R.drawable.ic_sound_on)
        }
        imageView4.setOnClickListener {
            diceView.scatter = !diceView.scatter
            imageView4.setImageResource(if (diceView.scatter) R.drawable.ic_scatter_on else R.drawable.ic_scatter_off)
        }
        // Saved state wins, so a recreated activity keeps its in-memory settings; a fresh launch
        // reads preferences, defaulting to one die, sound on and scatter off.
        if (savedInstanceState != null) {
            diceView.diceCount = savedInstanceState.getInt("diceCount", 1)
            mute = savedInstanceState.getBoolean("mute")
            diceView.scatter = savedInstanceState.getBoolean("scatter")
        } else {
            diceView.diceCount = preferences.getInt("diceCount", 1)
            mute = preferences.getBoolean("mute", false)
            diceView.scatter = preferences.getBoolean("scatter", false)
        }
        imageView.setImageResource(if (mute) R.drawable.ic_sound_off else R.drawable.ic_sound_on)
        imageView4.setImageResource(if (diceView.scatter) R.drawable.ic_scatter_on else R.drawable.ic_scatter_off)
        textView.text = diceView.diceCount.toString()
        // First roll without the shrink; its callback fills textView2 and plays the sound unless
        // muted.
        diceView.randomize(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            putInt("diceCount", diceView.diceCount)
            putBoolean("mute", mute)
            putBoolean("scatter", diceView.scatter)
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so shakes are ignored while the activity is not
        // in front.
        sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI)
    }

    override fun onPause() {
        sensorManager.unregisterListener(shakeDetector)
        // apply() writes asynchronously; these are the values onCreate reads on the next launch
        // without saved state.
        preferences.edit().apply {
            putInt("diceCount", diceView.diceCount)
            putBoolean("mute", mute)
            putBoolean("scatter", diceView.scatter)
            apply()
        }
        super.onPause()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
