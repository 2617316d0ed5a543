/*
 * Animated status badge: a view that draws a centered ring, an inner disc whose tint rises from
 * the bottom, a spinning arc and a center mark, all chosen from state. Setting state moves
 * fillProgress toward a per-state level with a short animator and calls syncMotion. syncMotion
 * starts or stops an endless rotation animator that drives angle. Window attach, visibility
 * changes and motionEnabled also route through syncMotion, and detaching cancels both animators.
 * onDraw only reads state, fillProgress and angle, so each animator update just stores its value
 * and invalidates.
 */
package io.prilerex.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator

internal class ConnectionHalo(
    context: Context,
    private val line: Int,
    private val accent: Int,
) : View(context) {
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
    private var angle = 0f
    /**
     * Set last in init, so syncMotion does nothing if a setter or visibility callback reaches it
     * before construction has finished.
     */
    private var ready = false
    private var fillProgress = 0f
    private var animator: ValueAnimator? = null
    private var fillAnimator: ValueAnimator? = null
    /**
     * Turning this off stops the spin at once, and fill changes on later state changes snap
     * instead of animating.
     */
    var motionEnabled = true
        set(value) {
            field = value
            syncMotion()
        }
    var state = ConnectionVisualState.IDLE
        set(value) {
            // Reassigning the same state does nothing, so a running fill animation is not
            // restarted.
            if (field == value) return
            field = value
            angle = 0f
            // Target fill as a percent of the inner disc's height; states not listed empty it.
            val fill = when (value) {
                ConnectionVisualState.CHECKING -> 20f
                ConnectionVisualState.CONNECTING -> 80f
                ConnectionVisualState.CONNECTED -> 100f
                else -> 0f
            }
            // Cancelling first keeps two fill animators from writing fillProgress at the same
            // time.
            fillAnimator?.cancel()
            if (!motionEnabled || !isAttachedToWindow || !ValueAnimator.areAnimatorsEnabled()) {
                fillProgress = fill
            } else {
                // Starting from the current fillProgress keeps a change made mid-animation smooth:
                // CHECKING to CONNECTED runs from 20 to 100 over 420 ms.
                fillAnimator = ValueAnimator.ofFloat(fillProgress, fill).apply {
                    duration = 420
                    addUpdateListener {
                        fillProgress = it.animatedValue as Float
                        invalidate()
                    }
                    start()
                }
            }
            syncMotion()
            invalidate()
        }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        ready = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        syncMotion()
    }

    override fun onDetachedFromWindow() {
        fillAnimator?.cancel()
        fillAnimator = null
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        syncMotion()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        syncMotion()
    }

    private fun syncMotion() {
        if (!ready) return
        // Every condition must hold, so hiding or detaching the view, or disabling system
        // animations, stops the spin.
        val shouldMove = state.moving && motionEnabled && isAttachedToWindow && isShown &&
            windowVisibility == VISIBLE && ValueAnimator.areAnimatorsEnabled()
        // A running animator is left alone, so repeated calls do not reset angle to 0.
        if (shouldMove && animator == null) {
            animator = ValueAnimator.ofFloat(0f, 360f).apply {
                duration = 1_800
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    angle = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else if (!shouldMove) {
            animator?.cancel()
            animator = null
        }
    }

    /**
     * Reports only the rotation animator, not the fill transition.
     */
    internal fun isAnimating(): Boolean = animator?.isRunning == true

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawing uses a 200-unit square fitted to the shorter side and centered: a 400 by 300
        // view gives a size of 300, a scale of 1.5 and a 50-pixel horizontal offset.
        val size = minOf(width, height).toFloat()
        val scale = size / 200f
        val save = canvas.save()
        canvas.translate((width - size) / 2f, (height - size) / 2f)
        canvas.scale(scale, scale)
        val connected = state == ConnectionVisualState.CONNECTED
        val ringColor = Color.parseColor(
            when {
                connected -> "#087F5B"
                state == ConnectionVisualState.ATTENTION -> "#B76A18"
                else -> "#245BEA"
            },
        )

        // The pen is shared by every shape, so each field a shape depends on is set again before
        // that shape is drawn.
        pen.pathEffect = null
        pen.alpha = 0xFF
        pen.style = Paint.Style.STROKE
        pen.strokeWidth = 1.2f
        pen.color = line
        canvas.drawCircle(100f, 100f, 80f, pen)
        pen.style = Paint.Style.FILL
        pen.color = ringColor
        pen.alpha = 0x10
        canvas.drawCircle(100f, 100f, 61f, pen)
        // A stronger tint fills the inner ring from the bottom up to fillProgress percent.
        pen.alpha = 0x30
        val level = canvas.save()
        // The inner disc spans y 39 to 161, which is 122 units, so the clip top is 161 - 1.22 *
        // fillProgress: 20 tints the lower 24.4 units, and 100 tints the whole disc.
        canvas.clipRect(0f, 161f - 1.22f * fillProgress, 200f, 161f)
        canvas.drawCircle(100f, 100f, 61f, pen)
        canvas.restoreToCount(level)
        pen.alpha = 0xFF
        pen.style = Paint.Style.STROKE
        pen.strokeWidth = 1f
        pen.color = line
        canvas.drawCircle(100f, 100f, 61f, pen)
        if (state.moving) {
            pen.color = ringColor
            pen.strokeWidth = 3f
            pen.strokeCap = Paint.Cap.ROUND
            // The sweep starts 90 degrees back from angle, so at angle 0 the 95-degree arc begins
            // at the top of the circle.
            canvas.drawArc(RectF(20f, 20f, 180f, 180f), angle - 90f, 95f, false, pen)
        }
        pen.color = if (state == ConnectionVisualState.IDLE) accent else ringColor
        pen.strokeWidth = 3.4f
        pen.strokeCap = Paint.Cap.ROUND
        pen.strokeJoin = Paint.Join.ROUND
        val path = Path().apply {
            // CONNECTED draws an open tick, and every other state draws a closed bolt outline.
            if (connected) {
                moveTo(77f, 101f)
                lineTo(94f, 117f)
                lineTo(124f, 83f)
            } else {
                moveTo(105f, 72f)
                lineTo(80f, 103f)
                lineTo(100f, 103f)
                lineTo(95f, 129f)
                lineTo(121f, 95f)
                lineTo(101f, 95f)
                close()
            }
        }
        canvas.drawPath(path, pen)
        canvas.restoreToCount(save)
    }
}
