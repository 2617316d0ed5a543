/*
 * Draws a decorative wireframe globe, so the view is marked as unimportant for accessibility. Each
 * onDraw recomputes every shape from the current size: a radial glow, the outline, meridian and
 * latitude ellipses, then a halo of dots. The dark flag chooses every color.
 */
package io.prilerex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sqrt

class GlobeArt(context: Context, private val dark: Boolean, private val accent: Int) : View(context) {
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // For example, a 400 by 200 view gives min(86, 124) = 86.
        val radius = min(height * 0.43f, width * 0.31f)
        val aura = radius * 1.65f
        // The glow fades from a translucent tint to transparent at 1.65 times the radius.
        pen.shader = RadialGradient(
            cx, cy, aura,
            intArrayOf(if (dark) 0x263E7B82 else 0x2068A8A0, 0),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, aura, pen)
        pen.shader = null
        pen.style = Paint.Style.STROKE
        pen.strokeWidth = resources.displayMetrics.density * .65f
        pen.color = if (dark) 0xff_395265.toInt() else 0xff_bdcdd7.toInt()
        canvas.drawCircle(cx, cy, radius, pen)
        for (f in listOf(.32f, .68f)) {
            val x = radius * f
            canvas.drawOval(RectF(cx - x, cy - radius, cx + x, cy + radius), pen)
        }
        // The half-width sqrt(1 - f²) keeps each latitude ellipse inside the circle. For example,
        // f = .62 gives about 0.78 of the radius.
        for (f in listOf(-.62f, -.30f, 0f, .30f, .62f)) {
            val y = radius * f
            val half = sqrt(1f - f * f) * radius
            canvas.drawOval(RectF(cx - half, cy + y - radius * .10f, cx + half, cy + y + radius * .10f), pen)
        }
        pen.style = Paint.Style.FILL
        // The grid has 15 by 25 points, spaced radius/9 apart horizontally and radius/6 apart
        // vertically. Only points between 1.08 times the radius and the aura are drawn, forming a
        // dotted ring.
        for (row in -7..7) for (col in -12..12) {
            val x = cx + col * radius / 9f
            val y = cy + row * radius / 6f
            val distance = hypot(x - cx, y - cy)
            if (distance > radius * 1.08f && distance < aura) {
                pen.color = if (dark) 0x304D7182 else 0x4089A6B4
                canvas.drawCircle(x, y, resources.displayMetrics.density * .80f, pen)
            }
        }
    }
}
