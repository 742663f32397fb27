/*
 * Keeps a ring of 56 input levels scaled to 0..1 and draws them as rounded, vertically centred
 * bars, oldest on the left. push overwrites the oldest slot at head and advances head modulo the
 * ring size, and onDraw starts reading at head to restore time order. The gradient spanning the
 * width is built in onSizeChanged and reused by every draw.
 */
package com.daldarix.hearing

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/** Scrolling input-level history drawn as bars. */
class LevelView(context: Context) : View(context) {

    private val bars = 56
    private val history = FloatArray(bars)
    private var head = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var shader: Shader? = null

    /**
     * For example, -37.5 dBFS gives 32.5 / 65 = 0.5, and anything at or below -70 clamps to 0.
     */
    fun push(dbfs: Double) {
        // Map -70..-5 dBFS to 0..1.
        val l = ((dbfs + 70.0) / 65.0).coerceIn(0.0, 1.0).toFloat()
        history[head] = l
        head = (head + 1) % bars
        postInvalidateOnAnimation()
    }

    fun clear() {
        for (i in history.indices) history[i] = 0f
        postInvalidateOnAnimation()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        shader = LinearGradient(
            0f, 0f, w.toFloat(), 0f,
            intArrayOf(0xFF22D3EE.toInt(), 0xFF7C5CFF.toInt(), 0xFFFF7A5C.toInt()),
            null, Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val mid = h / 2f
        paint.shader = shader
        val cell = w / bars
        val barW = 0.5f * cell
        for (i in 0 until bars) {
            // Oldest first, newest last.
            val level = history[(head + i) % bars]
            // The 3 px floor keeps silent slots visible as short stubs.
            val full = (0.92f * h * level).coerceAtLeast(3f)
            val cx = i * cell + cell / 2f
            val rect = RectF(cx - barW / 2, mid - full / 2, cx + barW / 2, mid + full / 2)
            // Opacity runs from 80 at level 0 to 255 at level 1.
            paint.alpha = (80 + level * 175).toInt().coerceIn(80, 255)
            canvas.drawRoundRect(rect, barW / 2, barW / 2, paint)
        }
    }
}
