/*
 * Pads a root view by its system-bar and display-cutout insets, but only on VANILLA_ICE_CREAM and
 * newer; older versions return at once and keep their padding. It records the view's existing
 * padding, installs an insets listener that adds the insets to that base, then asks for an insets
 * pass now or on first attach.
 */
package io.prilerex.app

import android.os.Build
import android.view.View
import android.view.WindowInsets

internal object SystemBarInsets {
    /**
     * Convert the system-bar insets into real padding so controls cannot
     * disappear under the status bar, navigation bar or display cutout.
     */
    fun applyTo(root: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return

        // The base padding is read once, so every insets pass adds to the original values instead
        // of stacking: base top 8 plus a 24 status bar gives 32 on each pass.
        val left = root.paddingLeft
        val top = root.paddingTop
        val right = root.paddingRight
        val bottom = root.paddingBottom

        root.setOnApplyWindowInsetsListener { view, insets ->
            val systemInsets = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
            )
            view.setPadding(
                left + systemInsets.left,
                top + systemInsets.top,
                right + systemInsets.right,
                bottom + systemInsets.bottom,
            )
            // The insets are returned as received rather than consumed.
            insets
        }

        // An insets request needs a window to dispatch from, so a detached view waits for attach.
        if (root.isAttachedToWindow) {
            root.requestApplyInsets()
        } else {
            root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    // The listener removes itself, so the request runs only on the first attach.
                    view.removeOnAttachStateChangeListener(this)
                    view.requestApplyInsets()
                }

                override fun onViewDetachedFromWindow(view: View) = Unit
            })
        }
    }
}
