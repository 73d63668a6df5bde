package com.fenvobex.dice2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the app in its host: `mvn -q test -Dtest=Launcher`. Prints the dice count and the sum
 * shown, and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = Host.start().get()
        println("Dice: " + activity.findViewById<TextView>(R.id.textView).text)
        println("Sum: " + activity.findViewById<TextView>(R.id.textView2).text)
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.png")
    }
}
