/*
 * Draws one to six dice as drawables in a fixed or randomly jittered layout and animates rolls.
 * randomize arms a roll through rolling, diceScale and shrinking. Each onDraw then steps diceScale
 * by 0.1 and calls invalidate, so redraws drive the animation rather than a timer. When the shrink
 * reaches zero, new face indices and offsets are picked once and their sum goes to callback. The
 * dice then grow back and rolling is cleared.
 */
package com.fenvobex.dice2

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatDrawableManager
import kotlin.random.Random

class DiceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    var callback: Callback? = null
    /**
     * Set to 1 while a roll animates. randomize ignores animated calls until it drops back to 0.
     */
    private var rolling = 0
    /**
     * When true, onDraw adds each die's random offsets to its grid spot; the setter redraws at
     * once with the current offsets and does not roll.
     */
    var scatter = false
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Face drawables indexed 0 to 5 by diceValues; one instance serves every die showing that
     * face, so drawDice rebounds it before each draw.
     */
    private val faces: List<Drawable> = listOf(
        R.drawable.ic_1_green,
        R.drawable.ic_2_green,
        R.drawable.ic_3_green,
        R.drawable.ic_4_green,
        R.drawable.ic_5_green,
        R.drawable.ic_6_green
    )
        .let { val drawableManager = AppCompatDrawableManager.get()
            it.map { resource -> drawableManager.getDrawable(context, resource) } }
    /**
     * onDraw has layouts only for 1 to 6 and diceValues has six slots, so callers keep it in that
     * range; changing it redraws but does not roll.
     */
    var diceCount = 1
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Face index 0 to 5 per die; the reported total adds index + 1 for each die.
     */
    private val diceValues = Array(6) { 0 }
    private var diceScale = 1f
    /**
     * Offsets in [-1, 1), written two per die at each roll; onDraw scales them by step, shift or
     * halfSide when scatter is on.
     */
    private val diceOffsets = Array(12) { 0f }
    /**
     * 1 while the dice shrink toward zero, 0 once new values are chosen and they grow back.
     */
    private var shrinking = 1
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // In landscape the layout is computed as if rotated; drawDice swaps the axes back.
        val w = if (width.toDouble() > height * 1.2) height else width
        val h = if (width.toDouble() > height * 1.2) width else height
        // shift spaces the grid, halfSide is a die's half-width at full size. Example: 1080 by
        // 1920 gives shift = min(231, 342) = 231, halfSide = min(180, 240) = 180, scale 180 at
        // diceScale 1; all divisions are integer.
        val shift = minOf(w * 3 / 14, h * 5 / 28)
        val hw = w / 6
        val hh = h / 8
        val scale = (minOf(hw, hh) * diceScale).toInt()
        val halfSide = minOf(hw, hh)
        val centerX = w / 2
        val leftX = centerX - shift
        val rightX = centerX + shift
        val centerY = h / 2
        val topY = centerY - shift * 2
        val middleY = centerY - shift
        val bottomY = centerY + shift
        val lowerY = centerY + shift * 2
        // Moving a left-column die by at most step puts its right edge exactly at centerX (231 -
        // 180 = 51 in the example), so scattered column dice stay within their half.
        val step = shift - halfSide
        if (scatter) {
            when (diceCount) {
                6 -> {
                    drawDice(canvas, (leftX + step * diceOffsets[0]).toInt(), topY, scale, diceValues[0])
                    drawDice(canvas, (leftX + step * diceOffsets[1]).toInt(), centerY, scale, diceValues[1])
                    drawDice(canvas, (leftX + step * diceOffsets[2]).toInt(), lowerY, scale, diceValues[2])
                    drawDice(canvas, (rightX + step * diceOffsets[3]).toInt(), topY, scale, diceValues[3])
                    drawDice(canvas, (rightX + step * diceOffsets[4]).toInt(), centerY, scale, diceValues[4])
                    drawDice(canvas, (rightX + step * diceOffsets[5]).toInt(), lowerY, scale, diceValues[5])
                }
                5 -> {
                    drawDice(canvas, (leftX + step * diceOffsets[0]).toInt(), topY, scale, diceValues[0])
                    drawDice(canvas, (centerX + halfSide * diceOffsets[1]).toInt(), centerY, scale, diceValues[1])
                    drawDice(canvas, (leftX + step * diceOffsets[2]).toInt(), lowerY, scale, diceValues[2])
                    drawDice(canvas, (rightX + step * diceOffsets[3]).toInt(), topY, scale, diceValues[3])
                    drawDice(canvas, (rightX + step * diceOffsets[4]).toInt(), lowerY, scale, diceValues[4])
                }
                4 -> {
                    drawDice(canvas, (leftX + step * diceOffsets[0]).toInt(), middleY, scale, diceValues[0])
                    drawDice(canvas, (leftX + step * diceOffsets[1]).toInt(), bottomY, scale, diceValues[1])
                    drawDice(canvas, (rightX + step * diceOffsets[2]).toInt(), middleY, scale, diceValues[2])
                    drawDice(canvas, (rightX + step * diceOffsets[3]).toInt(), bottomY, scale, diceValues[3])
                }
                3 -> {
                    // o - 1 lies in [-2, 0), so the top die ranges from leftX to rightX; o + 1
                    // gives the bottom die the same span measured from the left.
                    drawDice(canvas, (rightX + shift * (diceOffsets[0]-1)).toInt(), topY, scale, diceValues[0])
                    drawDice(canvas, (centerX + shift * diceOffsets[1]).toInt(), centerY, scale, diceValues[1])
                    drawDice(canvas, (leftX + shift * (diceOffsets[2]+1)).toInt(), lowerY, scale, diceValues[2])
                }
                2 -> {
                    // Two dice jitter on both axes: even offsets move them vertically by up to
                    // step, odd ones horizontally.
                    drawDice(canvas, (rightX + shift * (diceOffsets[1]-1)).toInt(), (middleY + step * diceOffsets[0]).toInt(), scale, diceValues[0])
                    drawDice(canvas, (leftX + shift * (diceOffsets[3]+1)).toInt(), (bottomY + step * diceOffsets[2]).toInt(), scale, diceValues[1])
                }
                1 -> {
                    drawDice(canvas, (centerX + halfSide * diceOffsets[0] * 2).toInt(), (centerY + halfSide * diceOffsets[1] * 2).toInt(), scale, diceValues[0])
                }
            }
        } else {
            when (diceCount) {
                6 -> {
                    drawDice(canvas, leftX, topY, scale, diceValues[0])
                    drawDice(canvas, leftX, centerY, scale, diceValues[1])
                    drawDice(canvas, leftX, lowerY, scale, diceValues[2])
                    drawDice(canvas, rightX, topY, scale, diceValues[3])
                    drawDice(canvas, rightX, centerY, scale, diceValues[4])
                    drawDice(canvas, rightX, lowerY, scale, diceValues[5])
                }
                5 -> {
                    drawDice(canvas, leftX, topY, scale, diceValues[0])
                    drawDice(canvas, centerX, centerY, scale, diceValues[1])
                    drawDice(canvas, leftX, lowerY, scale, diceValues[2])
                    drawDice(canvas, rightX, topY, scale, diceValues[3])
                    drawDice(canvas, rightX, lowerY, scale, diceValues[4])
                }
                4 -> {
                    drawDice(canvas, leftX, middleY, scale, diceValues[0])
                    drawDice(canvas, leftX, bottomY, scale, diceValues[1])
                    drawDice(canvas, rightX, middleY, scale, diceValues[2])
                    drawDice(canvas, rightX, bottomY, scale, diceValues[3])
                }
                3 -> {
                    drawDice(canvas, rightX, topY, scale, diceValues[0])
                    drawDice(canvas, centerX, centerY, scale, diceValues[1])
                    drawDice(canvas, leftX, lowerY, scale, diceValues[2])
                }
                2 -> {
                    drawDice(canvas, rightX, middleY, scale, diceValues[0])
                    drawDice(canvas, leftX, bottomY, scale, diceValues[1])
                }
                1 -> {
                    drawDice(canvas, centerX, centerY, scale, diceValues[0])
                }
            }
        }
        // This frame used the diceScale it had on entry; the steps below set the next frame's size
        // and request it.
        if (rolling == 1) {
            var scaled = false
            if (diceScale>0 && shrinking == 1) {
                diceScale -= 0.1f
                invalidate()
                scaled = true
            }
            // Runs once per roll, because shrinking drops to 0 and later frames skip this block.
            if (diceScale<=0 && shrinking == 1) {
                shrinking = 0
                var s = 0
                if (diceCount > 1) {
                    for (i in 0 until diceCount) {
                        diceValues[i] = Random.nextInt(6)
                        diceOffsets[2 * i] = Random.nextFloat() * 2 - 1f
                        diceOffsets[2 * i + 1] = Random.nextFloat() * 2 - 1f
                    }
                } else {
                    diceValues[0] = Random.nextInt(6)
                    diceOffsets[0] = Random.nextFloat() * 2 - 1f
                    diceOffsets[1] = Random.nextFloat() * 2 - 1f
                }
                // Example: values 0 and 5 give 1 + 6 = 7.
                for (i in 0 until diceCount) s += diceValues[i] % 6 + 1
                callback?.onDiceChanged(s)
            }
            // Can run in the same frame that picked values, so growth starts at once and stops
            // when diceScale reaches 1 or more.
            if (shrinking == 0 && diceScale<1) {
                diceScale += 0.1f
                invalidate()
                scaled = true
            }
            // A frame with neither shrink nor grow ends the roll, letting randomize accept the
            // next animated call.
            if (!scaled) rolling = 0
        }
    }

    /**
     * Draws face n as a square of side 2 × size centred on (x, y), swapping axes in landscape with
     * the same 1.2 ratio test as onDraw.
     */
    private fun drawDice(canvas: Canvas, x: Int, y: Int, size: Int, n: Int) {
        val nx = if (width.toDouble() > height * 1.2) y else x
        val ny = if (width.toDouble() > height * 1.2) x else y
        faces[n].setBounds(nx - size, ny - size, nx + size, ny + size)
        faces[n].draw(canvas)
    }

    /**
     * Animated calls start at full size and shrink first; non-animated calls start at 0, so the
     * next onDraw picks values at once and only the grow-back shows. Only animated calls are
     * ignored mid-roll; a non-animated one restarts it.
     */
    fun randomize(animate: Boolean) {
        if (rolling == 1 && animate) return
        if (animate) {
            diceScale = 1f
            shrinking = 1
        } else {
            diceScale = 0f
            shrinking = 1
        }
        rolling = 1
        invalidate()
    }

    interface Callback {
        fun onDiceChanged(sum: Int)
    }
}
