/*
 * Starts MainActivity through Host in each test, taps views and checks the dice count, the sum,
 * the toggle icons and the state of the activity's MediaPlayer. start() stores the activity for
 * the readers count, sum, icon and sound. click() runs the main looper after each tap so that a
 * roll's frames and sound have finished before an assertion. clearRoll() comes before each roll so
 * that assertRolled() sees a sum and a started sound from that roll, not from the one before.
 */
package com.fenvobex.dice2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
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
    /**
     * The app's default preferences, which tests clear or preset (the key "diceCount") before a
     * start.
     */
    private val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private lateinit var activity: MainActivity

    private fun start(saved: Bundle? = null) = Host.start(saved).also { activity = it.get() }
    private fun count() = activity.findViewById<TextView>(R.id.textView).text.toString()
    private fun sum() = activity.findViewById<TextView>(R.id.textView2).text.toString()
    /**
     * Gives the resource id the drawable was made from, so asserts compare it with R.drawable ids.
     */
    private fun icon(id: Int) = shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * Host.player is the player the current activity created, so this is the state of that
     * activity's sound.
     */
    private fun sound() = shadowOf(Host.player).state

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        Host.idle()
    }

    /** Clears the sum and pauses the sound, so that a roll that follows shows in both. */
    private fun clearRoll() {
        activity.findViewById<TextView>(R.id.textView2).text = ""
        // Only a started player is paused, so a roll that starts it again shows as STARTED.
        if (sound() == State.STARTED) Host.player.pause()
    }

    /** A roll shows a sum that covers every die, count..6*count, and plays the sound. */
    private fun assertRolled() {
        val dice = count().toInt()
        // toIntOrNull turns an empty sum into null, which fails the range check instead of
        // throwing; with 3 dice the sum must lie in 3..18.
        assertTrue("sum '${sum()}' for $dice dice", sum().toIntOrNull() in dice..6 * dice)
        assertEquals(State.STARTED, sound())
    }

    private fun assertSettings(dice: String, sound: Int, scatter: Int) {
        assertEquals(dice, count())
        assertEquals(sound, icon(R.id.imageView))
        assertEquals(scatter, icon(R.id.imageView4))
    }

    @Test
    fun firstStartShowsOneDieSettingsAndAnInitialRoll() {
        start()
        assertSettings("1", R.drawable.ic_sound_on, R.drawable.ic_scatter_off)
        assertRolled()
    }

    @Test
    fun rollButtonRollsAndTapsDuringARollAreIgnored() {
        start()
        clearRoll()
        click(R.id.imageView10)
        assertRolled()
        // Runs a roll's frames until the sum is shown, while the dice still grow back, and taps.
        clearRoll()
        activity.findViewById<View>(R.id.imageView10).performClick()
        // Runs one task at a time and stops at the first one that shows the sum, so the rest of
        // the roll is still queued when the next tap comes.
        while (sum().isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask()
        clearRoll()
        // This tap lands while that roll still runs; its idle then finishes the roll, and an empty
        // sum shows the tap started nothing.
        click(R.id.imageView10)
        assertEquals("", sum())
        click(R.id.imageView10)
        assertRolled()
    }

    @Test
    fun tappingTheSumRolls() {
        start()
        clearRoll()
        click(R.id.textView2)
        assertRolled()
    }

    @Test
    fun lessAndMoreRerollWithinOneToSix() {
        start()
        // From one die, imageView3 raises the count through 2..6 and imageView2 then lowers it
        // through 5..1; every step must also roll.
        for ((button, counts) in listOf(R.id.imageView3 to 2..6, R.id.imageView2 to (5 downTo 1))) {
            for (dice in counts) {
                clearRoll()
                click(button)
                assertEquals(dice.toString(), count())
                assertRolled()
            }
            // One more tap past the limit keeps the count at 6 (or 1) and rolls nothing, so the
            // cleared sum stays empty.
            clearRoll()
            click(button)
            assertEquals(counts.last.toString(), count())
            assertEquals("", sum())
        }
    }

    @Test
    fun muteTogglesTheSoundAndAMutedRollPlaysNothing() {
        start()
        click(R.id.imageView)
        assertEquals(R.drawable.ic_sound_off, icon(R.id.imageView))
        clearRoll()
        click(R.id.imageView10)
        assertTrue(sum().isNotEmpty())
        // clearRoll paused the earlier sound and the muted roll does not start it again, so it
        // stays PAUSED.
        assertEquals(State.PAUSED, sound())
        click(R.id.imageView)
        assertEquals(R.drawable.ic_sound_on, icon(R.id.imageView))
        click(R.id.imageView10)
        assertRolled()
    }

    @Test
    fun scatterToggles() {
        start()
        val diceView = activity.findViewById<DiceView>(R.id.diceView)
        click(R.id.imageView4)
        assertEquals(R.drawable.ic_scatter_on, icon(R.id.imageView4))
        assertTrue(diceView.scatter)
        click(R.id.imageView4)
        assertEquals(R.drawable.ic_scatter_off, icon(R.id.imageView4))
        assertTrue(!diceView.scatter)
    }

    @Test
    fun settingsAreKeptOnPauseAndThroughTheSavedState() {
        val controller = start()
        val player = Host.player
        // Two taps on imageView3 take 1 die to 3, then sound and scatter are each toggled once.
        for (id in listOf(R.id.imageView3, R.id.imageView3, R.id.imageView, R.id.imageView4)) click(id)
        val saved = Bundle()
        controller.pause().saveInstanceState(saved).stop().destroy()
        // After destroy the activity's player is in the END state.
        assertEquals(State.END, shadowOf(player).state)
        // A fresh start reads the preferences; its initial roll is muted and covers all three dice.
        start()
        assertSettings("3", R.drawable.ic_sound_off, R.drawable.ic_scatter_on)
        assertTrue(sum().toInt() in 3..18)
        // The muted first roll never starts the new player, which stays PREPARED.
        assertEquals(State.PREPARED, sound())
        // A rotation takes the saved state over the preferences.
        preferences.edit().clear().commit()
        start(saved)
        assertSettings("3", R.drawable.ic_sound_off, R.drawable.ic_scatter_on)
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    fun inLandscapeTheDiceLieAlongTheLongSide() {
        // Six dice, set before the start so that the first layout uses them.
        preferences.edit().putInt("diceCount", 6).commit()
        val diceView = start().get().findViewById<DiceView>(R.id.diceView)
        // The view in a 640x360 landscape screen must be more than 1.2 times as wide as it is
        // tall.
        assertTrue(diceView.width > diceView.height * 1.2)
        val bitmap = Bitmap.createBitmap(diceView.width, diceView.height, Bitmap.Config.ARGB_8888)
        diceView.draw(Canvas(bitmap))
        // The box around the green dice is wider than it is tall, in the middle of the view.
        val green = Color.parseColor("#2E7D32")
        val xs = mutableListOf<Int>()
        val ys = mutableListOf<Int>()
        for (x in 0 until bitmap.width) for (y in 0 until bitmap.height) {
            // Only pixels exactly this color count, so the box spans the solid green of the dice.
            if (bitmap.getPixel(x, y) == green) { xs += x; ys += y }
        }
        assertTrue(xs.max() - xs.min() > ys.max() - ys.min())
        // The midpoint of the green box's extent must lie within 2 px of the view's center on each
        // axis.
        assertEquals(diceView.width / 2f, (xs.min() + xs.max()) / 2f, 2f)
        assertEquals(diceView.height / 2f, (ys.min() + ys.max()) / 2f, 2f)
    }
}
