package com.fenvobex.dice2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer.State

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun MainActivity.count() = findViewById<TextView>(R.id.textView).text.toString()
    private fun MainActivity.sum() = findViewById<TextView>(R.id.textView2).text.toString()
    private fun MainActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    private fun MainActivity.click(id: Int) {
        findViewById<android.view.View>(id).performClick()
        Host.idle()
    }

    /** Clears the sum and pauses the sound, so that a roll that follows shows in both. */
    private fun MainActivity.clearRoll() {
        findViewById<TextView>(R.id.textView2).text = ""
        if (shadowOf(Host.player).state == State.STARTED) Host.player.pause()
    }

    /** The sum shown must cover every die: count..6*count. */
    private fun MainActivity.assertRolled() {
        val dice = count().toInt()
        assertTrue("sum '${sum()}' for $dice dice", sum().toIntOrNull() in dice..6 * dice)
        assertEquals(State.STARTED, shadowOf(Host.player).state)
    }

    @Test
    fun firstStartShowsOneDieSettingsAndAnInitialRoll() {
        val activity = Host.start().get()
        assertEquals("1", activity.count())
        assertEquals(R.drawable.ic_sound_on, activity.icon(R.id.imageView))
        assertEquals(R.drawable.ic_scatter_off, activity.icon(R.id.imageView4))
        activity.assertRolled()
    }

    @Test
    fun rollButtonRollsAndTapsDuringARollAreIgnored() {
        val activity = Host.start().get()
        activity.clearRoll()
        activity.click(R.id.imageView10)
        activity.assertRolled()

        // Run the roll's frames up to the moment the sum is shown, while the dice still grow back.
        activity.clearRoll()
        activity.findViewById<android.view.View>(R.id.imageView10).performClick()
        while (activity.sum().isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask()
        activity.clearRoll()
        activity.click(R.id.imageView10)
        assertEquals("", activity.sum())
        // Once the roll has ended, the button rolls again.
        activity.click(R.id.imageView10)
        activity.assertRolled()
    }

    @Test
    fun tappingTheSumRolls() {
        val activity = Host.start().get()
        activity.clearRoll()
        activity.click(R.id.textView2)
        activity.assertRolled()
    }

    @Test
    fun lessAndMoreChangeTheCountWithinOneToSixAndReroll() {
        val activity = Host.start().get()
        for (dice in 2..6) {
            activity.clearRoll()
            activity.click(R.id.imageView3)
            assertEquals(dice.toString(), activity.count())
            activity.assertRolled()
        }
        activity.clearRoll()
        activity.click(R.id.imageView3)
        assertEquals("6", activity.count())
        assertEquals("", activity.sum())
        for (dice in 5 downTo 1) {
            activity.click(R.id.imageView2)
            assertEquals(dice.toString(), activity.count())
            activity.assertRolled()
        }
        activity.clearRoll()
        activity.click(R.id.imageView2)
        assertEquals("1", activity.count())
        assertEquals("", activity.sum())
    }

    @Test
    fun muteTogglesTheSoundAndAMutedRollPlaysNothing() {
        val activity = Host.start().get()
        activity.click(R.id.imageView)
        assertEquals(R.drawable.ic_sound_off, activity.icon(R.id.imageView))
        activity.clearRoll()
        activity.click(R.id.imageView10)
        assertTrue(activity.sum().isNotEmpty())
        assertEquals(State.PAUSED, shadowOf(Host.player).state)
        activity.click(R.id.imageView)
        assertEquals(R.drawable.ic_sound_on, activity.icon(R.id.imageView))
        activity.click(R.id.imageView10)
        activity.assertRolled()
    }

    @Test
    fun scatterToggles() {
        val activity = Host.start().get()
        activity.click(R.id.imageView4)
        assertEquals(R.drawable.ic_scatter_on, activity.icon(R.id.imageView4))
        assertTrue(activity.findViewById<DiceView>(R.id.diceView).scatter)
        activity.click(R.id.imageView4)
        assertEquals(R.drawable.ic_scatter_off, activity.icon(R.id.imageView4))
        assertFalse(activity.findViewById<DiceView>(R.id.diceView).scatter)
    }

    @Test
    fun settingsAreKeptOnPauseAndThroughTheSavedState() {
        val controller = Host.start()
        val activity = controller.get()
        activity.click(R.id.imageView3)
        activity.click(R.id.imageView3)
        activity.click(R.id.imageView)
        activity.click(R.id.imageView4)
        val saved = Bundle()
        controller.pause().saveInstanceState(saved).stop().destroy()
        assertEquals(3, preferences.getInt("diceCount", 0))
        assertTrue(preferences.getBoolean("mute", false))
        assertTrue(preferences.getBoolean("scatter", false))

        // A fresh start reads the preferences; the initial roll is muted and covers all three dice.
        val restarted = Host.start().get()
        assertEquals("3", restarted.count())
        assertEquals(R.drawable.ic_sound_off, restarted.icon(R.id.imageView))
        assertEquals(R.drawable.ic_scatter_on, restarted.icon(R.id.imageView4))
        assertTrue(restarted.sum().toInt() in 3..18)
        assertEquals(State.PREPARED, shadowOf(Host.player).state)

        // A rotation takes the saved state over the preferences.
        preferences.edit().clear().commit()
        val rotated = Host.start(saved).get()
        assertEquals("3", rotated.count())
        assertEquals(R.drawable.ic_sound_off, rotated.icon(R.id.imageView))
        assertEquals(R.drawable.ic_scatter_on, rotated.icon(R.id.imageView4))
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    fun inLandscapeTheDiceLieAlongTheLongSide() {
        preferences.edit().putInt("diceCount", 6).commit()
        val diceView = Host.start().get().findViewById<DiceView>(R.id.diceView)
        assertTrue(diceView.width > diceView.height * 1.2)
        val bitmap = Bitmap.createBitmap(diceView.width, diceView.height, Bitmap.Config.ARGB_8888)
        diceView.draw(Canvas(bitmap))
        // The box around the green dice is wider than it is tall, in the middle of the view.
        val green = Color.parseColor("#2E7D32")
        val xs = mutableListOf<Int>()
        val ys = mutableListOf<Int>()
        for (x in 0 until bitmap.width) for (y in 0 until bitmap.height) {
            if (bitmap.getPixel(x, y) == green) { xs += x; ys += y }
        }
        assertTrue(xs.max() - xs.min() > ys.max() - ys.min())
        assertEquals(diceView.width / 2f, (xs.min() + xs.max()) / 2f, 2f)
        assertEquals(diceView.height / 2f, (ys.min() + ys.max()) / 2f, 2f)
    }
}
