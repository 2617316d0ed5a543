/*
 * Draws one of a fixed set of stroked line icons onto any bounds, choosing the icon by a name
 * string. Each shape is laid out in a 24 by 24 grid, and draw maps that grid onto the bounds with
 * a translate and a scale. It then strokes arcs, circles, lines and paths with one shared paint.
 * The helpers path, line, check and shield use that same paint, so they rely on draw having set
 * its color and alpha first. setAlpha and setColorFilter change how the next draw paints, not the
 * geometry.
 */
package io.prilerex.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class BoltSymbol(
    private val name: String,
    private val color: Int,
) : Drawable() {
    /**
     * Stroke width is in grid units, so lines thicken as the bounds grow; the round caps also turn
     * very short lines into dots.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Alpha from setAlpha, from 0 to 255, kept apart from the paint so it can be combined with the
     * color's own alpha on every draw.
     */
    private var fade = 0xFF

    override fun draw(canvas: Canvas) {
        // Saving first and restoring to this count at the end keeps the translate and scale from
        // leaking into the caller's canvas.
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Maps grid units onto the bounds: 48 by 48 bounds give a factor of 2 on both axes, and
        // unequal bounds stretch the icon.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        // Applying the color resets the paint's alpha, so the alpha from setAlpha scales it after.
        paint.color = color
        // Integer math on 0 to 255: a color alpha of 0x80 with a fade of 0x80 gives 0x80 * 0x80 /
        // 0xFF = 64.
        paint.alpha = paint.alpha * fade / 0xFF
        // Any name not listed falls to the else branch, which draws a circle with a short vertical
        // stroke and a dot above it.
        when (name) {
            "power" -> {
                canvas.drawArc(RectF(4f, 4f, 20f, 20f), -48f, 276f, false, paint)
                line(canvas, 12f, 2f, 12f, 11f)
            }
            "bolt" -> canvas.drawPath(
                path(12.19f, 1.88f, 4.13f, 13.13f, 10.69f, 13.13f, 7.88f, 22.13f, 19.88f, 9f, 13.31f, 9f, 17.63f, 1.88f, 12.19f, 1.88f),
                paint,
            )
            "globe" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                canvas.drawOval(RectF(8f, 3f, 16f, 21f), paint)
                line(canvas, 3f, 12f, 21f, 12f)
            }
            "shield" -> {
                canvas.drawPath(shield(), paint)
                check(canvas)
            }
            "spark" -> canvas.drawPath(path(12f, 2f, 15f, 8f, 22f, 9f, 17f, 14f, 18f, 21f, 12f, 18f, 6f, 21f, 7f, 14f, 2f, 9f, 9f, 8f, 12f, 2f), paint)
            "speed" -> {
                canvas.drawArc(RectF(3f, 4f, 21f, 22f), 160f, 220f, false, paint)
                canvas.drawPath(path(8f, 20f, 16f, 20f), paint)
                line(canvas, 12f, 14f, 17f, 8f)
                canvas.drawCircle(12f, 14f, 2f, paint)
            }
            "check" -> canvas.drawPath(path(5f, 12f, 10f, 17f, 20f, 6f), paint)
            "clock" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                canvas.drawPath(path(12f, 6f, 12f, 12f, 16f, 14f), paint)
            }
            "down" -> canvas.drawPath(path(6f, 9f, 12f, 15f, 18f, 9f), paint)
            "chevron" -> canvas.drawPath(path(9f, 5f, 16f, 12f, 9f, 19f), paint)
            "close" -> {
                line(canvas, 6f, 6f, 18f, 18f)
                line(canvas, 18f, 6f, 6f, 18f)
            }
            "download" -> {
                canvas.drawPath(path(7f, 11f, 12f, 16f, 17f, 11f), paint)
                line(canvas, 12f, 3f, 12f, 16f)
                canvas.drawPath(path(4f, 17f, 4f, 21f, 20f, 21f, 20f, 17f), paint)
            }
            "upload" -> {
                canvas.drawPath(path(7f, 8f, 12f, 3f, 17f, 8f), paint)
                line(canvas, 12f, 3f, 12f, 16f)
                canvas.drawPath(path(4f, 17f, 4f, 21f, 20f, 21f, 20f, 17f), paint)
            }
            "user" -> {
                canvas.drawCircle(12f, 8f, 3.5f, paint)
                canvas.drawArc(RectF(4f, 14f, 20f, 25f), 180f, 180f, false, paint)
            }
            "lock", "unlock" -> {
                canvas.drawRoundRect(RectF(5f, 10f, 19f, 21f), 2f, 2f, paint)
                // Both variants start at 180 degrees from the same top edge; the wider rectangle
                // and the 150 degree sweep make the unlock arc stop before it comes back down on
                // the right.
                canvas.drawArc(
                    if (name == "lock") RectF(8f, 2f, 16f, 17f) else RectF(8f, 2f, 18f, 17f),
                    180f,
                    if (name == "lock") 180f else 150f,
                    false,
                    paint,
                )
                line(canvas, 12f, 14f, 12f, 17f)
            }
            "settings" -> {
                line(canvas, 4f, 6f, 20f, 6f)
                line(canvas, 4f, 12f, 20f, 12f)
                line(canvas, 4f, 18f, 20f, 18f)
                canvas.drawCircle(8f, 6f, 2f, paint)
                canvas.drawCircle(16f, 12f, 2f, paint)
                canvas.drawCircle(10f, 18f, 2f, paint)
            }
            "sun" -> {
                canvas.drawCircle(12f, 12f, 4f, paint)
                line(canvas, 12f, 2f, 12f, 4f)
                line(canvas, 12f, 20f, 12f, 22f)
                line(canvas, 2f, 12f, 4f, 12f)
                line(canvas, 20f, 12f, 22f, 12f)
                line(canvas, 5f, 5f, 6.5f, 6.5f)
                line(canvas, 17.5f, 17.5f, 19f, 19f)
                line(canvas, 5f, 19f, 6.5f, 17.5f)
                line(canvas, 17.5f, 6.5f, 19f, 5f)
            }
            "moon" -> canvas.drawPath(
                Path().apply {
                    moveTo(19f, 15f)
                    cubicTo(9f, 18f, 5f, 10f, 10f, 3f)
                    cubicTo(-1f, 6f, 2f, 22f, 14f, 21f)
                    quadTo(18f, 20f, 19f, 15f)
                },
                paint,
            )
            "help" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                canvas.drawArc(RectF(9f, 6f, 15f, 12f), 190f, 230f, false, paint)
                line(canvas, 12f, 12f, 12f, 14f)
                // A 0.2-unit line with round caps renders as a dot.
                line(canvas, 12f, 17f, 12f, 17.2f)
            }
            else -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                line(canvas, 12f, 10f, 12f, 16f)
                line(canvas, 12f, 6f, 12f, 6.2f)
            }
        }
        canvas.restoreToCount(save)
    }

    private fun check(canvas: Canvas) = canvas.drawPath(path(8f, 12f, 11f, 15f, 16f, 9f), paint)

    private fun line(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) =
        canvas.drawLine(x1, y1, x2, y2, paint)

    /**
     * Reads values as x,y pairs: the first pair moves the pen, and each later pair adds a straight
     * segment. It needs an even count of at least two, because values[0] and values[index + 1] are
     * read without checks.
     */
    private fun path(vararg values: Float): Path = Path().apply {
        moveTo(values[0], values[1])
        var index = 2
        while (index < values.size) {
            lineTo(values[index], values[index + 1])
            index += 2
        }
    }

    /**
     * Closed outline with a straight top and straight upper sides, plus two quadratic curves that
     * meet at the bottom point (12, 22).
     */
    private fun shield(): Path = Path().apply {
        moveTo(12f, 3f)
        lineTo(20f, 6f)
        lineTo(19f, 14f)
        quadTo(17f, 19f, 12f, 22f)
        quadTo(7f, 19f, 5f, 14f)
        lineTo(4f, 6f)
        close()
    }

    /**
     * Only stored here; the value takes effect when draw next multiplies it into the paint.
     */
    override fun setAlpha(alpha: Int) {
        fade = alpha
    }

    override fun setColorFilter(filter: ColorFilter?) {
        paint.colorFilter = filter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * The intrinsic size matches the 24-unit grid, so at its natural size draw scales by 1.
     */
    override fun getIntrinsicWidth(): Int = 24

    override fun getIntrinsicHeight(): Int = 24
}
