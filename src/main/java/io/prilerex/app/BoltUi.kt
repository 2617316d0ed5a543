/*
 * Builds the app's screens in code from a fixed light or dark palette chosen when a BoltUi is
 * created, and keeps the power control's views so later state changes can restyle them. A caller
 * first calls screen(), which installs the window content and returns the scrolling column to
 * fill. It then fills that column with helpers such as heading, card, row, button and power. Those
 * helpers add each view to the given parent before returning it. Only power() stores the halo,
 * title bar, title text and location button, so connectionState and motionEnabled do nothing until
 * power() has run. The companion object saves the dark-mode choice between launches.
 */
package io.prilerex.app

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

/**
 * The palette is fixed at construction from dark, so a theme switch needs a new BoltUi and a
 * rebuilt screen rather than a change to this instance.
 */
class BoltUi(private val activity: Activity, val dark: Boolean) {
    /**
     * The next four fields are null until power() assigns them, and each later call to power()
     * replaces them with the newest views.
     */
    private var halo: ConnectionHalo? = null
    private var powerAction: LinearLayout? = null
    private var powerTitle: TextView? = null
    private var locationControl: ImageButton? = null
    /**
     * The last state applied to the text and colours. It lets repeated calls with the same state
     * skip rebuilding drawables, and power() clears it because its new views start at defaults.
     */
    private var lastVisual: ConnectionVisualState? = null

    /**
     * The halo gets every state, even a repeat, before the early return. Only the title and
     * colours are skipped when nothing changed. For example, CONNECTED sets the title to
     * "Disconnect" on the success colour. ATTENTION shows the same title but keeps the blue
     * colour, because only CONNECTED counts as connected.
     */
    fun connectionState(state: ConnectionVisualState) {
        halo?.state = state
        if (lastVisual == state) return
        lastVisual = state
        val connected = state == ConnectionVisualState.CONNECTED
        powerTitle?.text = when (state) {
            ConnectionVisualState.CHECKING -> "Checking access…"
            ConnectionVisualState.CONNECTING -> "Connecting…"
            ConnectionVisualState.DISCONNECTING -> "Disconnecting…"
            ConnectionVisualState.CONNECTED, ConnectionVisualState.ATTENTION -> "Disconnect"
            else -> "Connect VPN"
        }
        powerTitle?.setTextColor(if (connected) successInk else Color.WHITE)
        // New drawables are made on each change because the icon colour is baked into the
        // BoltSymbol when it is created.
        locationControl?.setImageDrawable(BoltSymbol("down", if (connected) successInk else Color.WHITE))
        // These radii, 16 for the location button and 7 for the bar, match the values power() used
        // when it built the same views, so the shapes do not jump on restyle.
        locationControl?.background = ripple(if (connected) success else blue, 16, false)
        powerAction?.background = ripple(if (connected) success else blue, 7, false)
    }

    /**
     * This has no effect until power() has created a halo.
     */
    fun motionEnabled(enabled: Boolean) { halo?.motionEnabled = enabled }

    /**
     * Themed colours take their dark or light value once, here. The colours after line itself are
     * the same in both themes.
     */
    val ink = Color.parseColor(if (dark) "#EDF2FA" else "#111F32")
    val muted = Color.parseColor(if (dark) "#A6B5CA" else "#58677C")
    val canvas = Color.parseColor(if (dark) "#0E1725" else "#F6F8FB")
    val surface = Color.parseColor(if (dark) "#172335" else "#FFFFFF")
    val soft = Color.parseColor(if (dark) "#202F44" else "#EDF2F9")
    val line = Color.parseColor(if (dark) "#314057" else "#DCE4EE")
    val navy = Color.parseColor("#111F32")
    val accent = Color.parseColor("#245BEA")
    val blue = Color.parseColor("#245BEA")
    val success = Color.parseColor("#087F5B")
    val successInk = Color.WHITE

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, dp(5) is 13.75 and
     * becomes 13 px.
     */
    fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * size is in sp because the textSize setter uses scaled pixels. "Bold" switches to the medium
     * font family at NORMAL style instead of applying a synthetic bold.
     */
    fun text(
        value: String,
        size: Float = 14f,
        bold: Boolean = false,
        color: Int = ink,
    ): TextView = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(color)
        typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
        // Font padding is removed so the 3 dp extra line spacing and callers' margins set the
        // vertical rhythm by themselves.
        includeFontPadding = false
        setLineSpacing(dp(3).toFloat(), 1f)
        // Large display sizes, 23 sp and up, are drawn slightly tighter.
        if (size >= 23f) letterSpacing = -0.025f
    }

    /**
     * radius is in dp. A border adds a 1 dp stroke in the themed line colour.
     */
    fun shape(color: Int, radius: Int = 16, border: Boolean = false): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
            if (border) setStroke(dp(1), line)
        }

    /**
     * The shape() is the ripple's content and there is no mask, so the touch ripple is clipped to
     * that rounded shape. Unlike shape(), border defaults to true here.
     */
    fun ripple(color: Int, radius: Int = 16, border: Boolean = true): RippleDrawable =
        RippleDrawable(
            ColorStateList.valueOf(if (dark) 0x33CEEF68 else 0x18123D32),
            shape(color, radius, border),
            null,
        )

    /**
     * The icon is hidden from accessibility, so the enclosing control must carry the description.
     * Its LinearLayout params are replaced when callers add it to a FrameLayout with their own
     * params.
     */
    fun icon(name: String, size: Int = 24, color: Int = ink): ImageView = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageDrawable(BoltSymbol(name, color))
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    }

    fun column(): LinearLayout =
        LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Every child added this way spans the parent's width, wraps its height, and gets a top gap of
     * top dp.
     */
    fun add(parent: LinearLayout, child: View, top: Int = 0) {
        parent.addView(child, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(top) })
    }

    /**
     * A 1 px wide blank view used only for its height.
     */
    fun space(parent: LinearLayout, height: Int) {
        parent.addView(View(activity), LinearLayout.LayoutParams(1, dp(height)))
    }

    /**
     * The card is attached to parent before it is returned, so callers just add content to it. Its
     * inner padding is a uniform 20 dp.
     */
    fun card(parent: LinearLayout, top: Int = 16, tinted: Boolean = false): LinearLayout =
        column().apply {
            background = shape(if (tinted) soft else surface, 10, true)
            setPadding(dp(20), dp(20), dp(20), dp(20))
            add(parent, this, top)
        }

    fun eyebrow(parent: LinearLayout, value: String, center: Boolean = false) {
        add(parent, text(value, 10f, true, muted).apply {
            letterSpacing = 0.12f
            if (center) gravity = Gravity.CENTER
        })
    }

    /**
     * Stacks the kicker, a 32 sp title and a muted subtitle, then ends with a 10 dp spacer before
     * whatever the caller adds next.
     */
    fun heading(parent: LinearLayout, title: String, subtitle: String, kicker: String) {
        eyebrow(parent, kicker)
        add(parent, text(title, 32f, true), 10)
        add(parent, text(subtitle, 14f, false, muted), 10)
        space(parent, 10)
    }

    /**
     * The button is already attached to parent when returned. Primary buttons are white on blue
     * without a border. Secondary buttons use ink on the surface colour with a border.
     */
    fun button(
        parent: LinearLayout,
        label: String,
        primary: Boolean = true,
        top: Int = 14,
        action: () -> Unit,
    ): Button = Button(activity).apply {
        text = label
        isAllCaps = false
        // Clearing the tint keeps the platform button theme from recolouring the custom ripple
        // background.
        backgroundTintList = null
        textSize = 15f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(if (primary) Color.WHITE else ink)
        background = ripple(if (primary) blue else surface, 7, !primary)
        // Both minimums are set because TextView's minHeight and View's minimumHeight are enforced
        // separately.
        minHeight = dp(52)
        minimumHeight = dp(52)
        setPadding(dp(16), dp(14), dp(16), dp(14))
        setOnClickListener { action() }
        add(parent, this, top)
    }

    /**
     * Only the exact string "google" selects the Google logo, and any other value gets the
     * Microsoft one. The label capitalises the first letter, so "google" becomes "Continue with
     * Google". The white 16 dp ripple, dark text and start-aligned gravity replace what button()
     * set.
     */
    fun providerButton(parent: LinearLayout, provider: String, action: () -> Unit): Button =
        button(
            parent,
            "Continue with ${provider.replaceFirstChar { it.uppercase() }}",
            false,
            12,
            action,
        ).apply {
            background = ripple(Color.WHITE, 16)
            setTextColor(Color.parseColor("#1F1F1F"))
            val logo = activity.getDrawable(
                if (provider == "google") R.drawable.google_signin else R.drawable.microsoft_signin
            )!!
            // Bounds must be set by hand because setCompoundDrawablesRelative draws the drawable
            // at whatever bounds it already has.
            logo.setBounds(0, 0, dp(20), dp(20))
            setCompoundDrawablesRelative(logo, null, null, null)
            compoundDrawablePadding = dp(10)
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            setPadding(dp(16), dp(14), dp(16), dp(14))
        }

    /**
     * A row is a 42 dp icon tile, then a text column that takes the remaining width, then a
     * chevron that appears only when action is given. With no action, the row gets a plain shape
     * instead of a ripple and is not clickable or focusable.
     */
    fun row(
        parent: LinearLayout,
        symbol: String,
        title: String,
        subtitle: String,
        top: Int = 14,
        tinted: Boolean = false,
        compact: Boolean = false,
        action: (() -> Unit)? = null,
    ): LinearLayout = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        orientation = LinearLayout.HORIZONTAL
        // Compact rows drop the minimum height from 78 to 68 dp and trim the vertical padding from
        // 16 to 12 dp.
        minimumHeight = dp(if (compact) 68 else 78)
        setPadding(dp(16), dp(if (compact) 12 else 16), dp(16), dp(if (compact) 12 else 16))
        background = if (action != null) {
            ripple(if (tinted) soft else surface, 18, true)
        } else {
            shape(if (tinted) soft else surface, 18, true)
        }
        addView(
            FrameLayout(activity).apply {
                // The tile uses the opposite fill from the row (surface on a tinted row, soft
                // otherwise) so it stands out from the row behind it.
                background = shape(if (tinted) surface else soft, 12, false)
                addView(
                    icon(symbol, 21, if (dark) Color.parseColor("#9AB5FF") else blue),
                    FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER),
                )
            },
            LinearLayout.LayoutParams(dp(42), dp(42)),
        )
        addView(
            column().apply {
                addView(text(title, 15f, true))
                add(this, text(subtitle, 12f, false, muted), 5)
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(14)
                marginEnd = dp(10)
            },
        )
        if (action != null) {
            addView(icon("chevron", 18, muted))
            isClickable = true
            isFocusable = true
            setOnClickListener { action() }
        }
        add(parent, this, top)
    }

    /**
     * Both branches currently give white, because successInk is white.
     */
    fun powerIconColor(connected: Boolean): Int =
        if (connected) successInk else Color.WHITE

    /**
     * Uses a 14 dp radius. The bar built in power() and redrawn by connectionState uses 7 dp.
     */
    fun powerBackground(connected: Boolean): RippleDrawable =
        ripple(if (connected) success else blue, 14, false)

    /**
     * Adds two views to parent: a 182 dp tall stage centring a new ConnectionHalo, then a bar
     * holding the power button, a title and the location button. The halo, title, bar and location
     * button are stored for connectionState. The returned button carries connected in its tag, and
     * the caller can change it further.
     */
    fun power(
        parent: LinearLayout,
        connected: Boolean,
        enabled: Boolean,
        label: String,
        onLocation: (() -> Unit)? = null,
        action: () -> Unit,
    ): ImageButton {
        val stage = FrameLayout(activity).also {
            it.addView(
                ConnectionHalo(activity, line, ink).also { ring -> halo = ring },
                FrameLayout.LayoutParams(dp(182), dp(182), Gravity.CENTER),
            )
        }
        parent.addView(stage, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(182),
        ).apply { topMargin = dp(8) })
        // The lock or unlock icon and the background reflect connected only as passed here.
        // connectionState later restyles the bar, title and location button, but not this icon.
        val button = ImageButton(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            backgroundTintList = null
            background = powerBackground(connected)
            tag = connected
            setImageDrawable(
                BoltSymbol(if (connected) "lock" else "unlock", powerIconColor(connected))
            )
            setPadding(dp(14), dp(14), dp(14), dp(14))
            contentDescription = label
            // A disabled button ignores taps, and the bar's listener below checks the same flag.
            isEnabled = enabled
            setOnClickListener {
                // Haptic feedback fires before the caller's action on each tap, whether the tap
                // lands on the button itself or is forwarded from the bar.
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                action()
            }
        }
        val actionRow = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(6), dp(4), dp(6), dp(4))
            minimumHeight = dp(60)
            background = ripple(if (connected) success else blue, 7, false)
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
            // The whole bar forwards taps to the power button
            setOnClickListener { if (button.isEnabled) button.performClick() }
            addView(button, LinearLayout.LayoutParams(dp(52), dp(52)))
            // This label is hidden from accessibility, so the power button's contentDescription is
            // what gets announced.
            val title = text(
                if (connected) "Disconnect" else "Connect VPN", 16f, true,
                if (connected) successInk else Color.WHITE
            ).apply {
                gravity = Gravity.CENTER
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
            }
            powerTitle = title
            lastVisual = null
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val locationButton = ImageButton(activity).apply {
                background = ripple(if (connected) success else blue, 16, false)
                setImageDrawable(BoltSymbol("down", if (connected) successInk else Color.WHITE))
                setPadding(dp(14), dp(14), dp(14), dp(14))
                contentDescription = "Choose location and connect"
                // A missing onLocation makes this listener a no-op. The visibility rule below also
                // hides the button.
                setOnClickListener { onLocation?.invoke() }
                // INVISIBLE rather than GONE keeps the 52 dp slot, so the weighted title stays
                // centred between two equal-width ends.
                visibility = if (onLocation == null) View.INVISIBLE else View.VISIBLE
            }
            locationControl = locationButton
            addView(locationButton, LinearLayout.LayoutParams(dp(52), dp(52)))
        }
        parent.addView(actionRow, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(6) })
        powerAction = actionRow
        return button
    }

    /**
     * The height is in dp and the art spans the full width.
     */
    fun artwork(parent: LinearLayout, height: Int = 116) {
        parent.addView(
            GlobeArt(activity, dark, accent),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(height),
            ),
        )
    }

    /**
     * Draws a fixed gauge with the value text over it, in a 185 dp tall frame.
     */
    fun speedDial(parent: LinearLayout, value: String) {
        parent.addView(FrameLayout(activity).apply {
            // Canvas angles run clockwise from three o'clock. Starting at 135° and sweeping 270°
            // leaves the gap at the bottom. The accent arc covers the first 14° from the same
            // start.
            addView(object : View(activity) {
                val pen = Paint(Paint.ANTI_ALIAS_FLAG)
                override fun onDraw(c: Canvas) {
                    // The dial's centre sits 92 dp down with a 77 dp radius, so the arc spans from
                    // 15 to 169 dp inside the 185 dp frame.
                    val radius = dp(77).toFloat()
                    val x = width / 2f
                    val y = dp(92).toFloat()
                    pen.style = Paint.Style.STROKE
                    pen.strokeCap = Paint.Cap.ROUND
                    pen.strokeWidth = dp(5).toFloat()
                    pen.color = line
                    c.drawArc(RectF(x - radius, y - radius, x + radius, y + radius), 135f, 270f, false, pen)
                    pen.strokeWidth = dp(2).toFloat()
                    pen.color = if (dark) accent else navy
                    c.drawArc(RectF(x - radius, y - radius, x + radius, y + radius), 135f, 14f, false, pen)
                }
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // The 65 dp value box starts at 55 dp, centring the number near the dial's 92 dp
            // centre. The "Mbps" label starts at 125 dp, just below it.
            addView(text(value, 48f, true).apply { gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(65), Gravity.TOP).apply { topMargin = dp(55) })
            addView(text("Mbps", 13f, false, muted).apply { gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP).apply { topMargin = dp(125) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(185)).apply { topMargin = dp(12) })
    }

    /**
     * Builds a bottom bar with a 1 dp top divider and three equal-width tabs, HOME, LOCATIONS and
     * ACCOUNT. Tapping a tab passes its page to onSelect, and the caller decides what to show.
     */
    fun navigation(selected: BoltPage, onSelect: (BoltPage) -> Unit): LinearLayout =
        column().apply {
            setBackgroundColor(canvas)
            setPadding(dp(12), 0, dp(12), dp(4))
            addView(View(activity).apply { setBackgroundColor(line) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(6), 0, 0)
                listOf(BoltPage.HOME, BoltPage.LOCATIONS, BoltPage.ACCOUNT).forEach { page ->
                    // Pages without their own tab highlight the Account tab
                    val active = selected == page || (selected !in listOf(BoltPage.HOME, BoltPage.LOCATIONS) && page == BoltPage.ACCOUNT)
                    addView(column().apply {
                        gravity = Gravity.CENTER
                        minimumHeight = dp(58)
                        setPadding(dp(2), dp(5), dp(2), dp(5))
                        isClickable = true
                        isFocusable = true
                        isSelected = active
                        contentDescription = page.label
                        // stateDescription exists only from API 30, so older devices announce the
                        // label alone.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            stateDescription = if (active) "Selected" else "Not selected"
                        }
                        background = ripple(canvas, 12, false)
                        setOnClickListener { onSelect(page) }
                        addView(FrameLayout(activity).apply {
                            background = shape(if (active) (if (dark) soft else 0xFFE9EEFF.toInt()) else canvas, 12, false)
                            // The active icon is the accent colour in dark mode and navy in light
                            // mode. Inactive icons are muted.
                            addView(icon(page.symbol, 21, if (active && dark) accent else if (active) navy else muted),
                                FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER))
                        }, LinearLayout.LayoutParams(dp(48), dp(29)))
                        addView(text(page.label, 10f, active, if (active) ink else muted).apply {
                            gravity = Gravity.CENTER
                        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            topMargin = dp(4)
                        })
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
            })
        }

    /**
     * Sets the window bar colours, builds the header, an optional preview banner, a scrolling body
     * and the navigation, then makes the result the activity's content. Callers must fill the
     * returned column, which sits inside the ScrollView. Each call replaces the whole content
     * view.
     */
    fun screen(
        page: BoltPage,
        badge: String,
        onSelect: (BoltPage) -> Unit,
        onToggleTheme: () -> Unit,
        preview: Boolean = false,
        onExit: (() -> Unit)? = null,
    ): LinearLayout {
        activity.window.statusBarColor = canvas
        activity.window.navigationBarColor = canvas
        // With dark set, all flags are cleared, so bar icons draw light. In light mode, both
        // light-bar flags are set for dark icons on the pale canvas.
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility =
            if (dark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val root = column().apply { setBackgroundColor(canvas) }
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(22), dp(4), dp(14), dp(4))
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.prilerex_mark)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(27), dp(27)).apply { marginEnd = dp(8) })
            addView(column().apply {
                addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    contentDescription = "PrileRex"
                    addView(text("bolt", 21f, true).apply {
                        // Resetting the size in DIP overrides the sp size from text(), so the
                        // wordmark ignores the user's font scale.
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21f)
                        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
                    })
                    addView(text("vpn.io", 21f, false).apply {
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21f)
                        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
                    })
                })
                // Only the exact badge "PREVIEW" shows this label, and any other string shows
                // nothing.
                if (badge == "PREVIEW") addView(text("PREVIEW", 9f, true, muted).apply {
                    letterSpacing = 0.12f
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(4) })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ImageButton(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                backgroundTintList = null
                background = ripple(canvas, 24, false)
                setImageDrawable(BoltSymbol("settings", ink))
                setPadding(dp(14), dp(14), dp(14), dp(14))
                contentDescription = "Settings"
                // Settings has no tab of its own, so navigation() highlights Account while it is
                // shown.
                setOnClickListener { onSelect(BoltPage.SETTINGS) }
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(ImageButton(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                backgroundTintList = null
                background = ripple(soft, 16, false)
                setImageDrawable(BoltSymbol(if (dark) "sun" else "moon", if (dark) Color.parseColor("#9AB5FF") else blue))
                setPadding(dp(13), dp(13), dp(13), dp(13))
                contentDescription = if (dark) "Switch to light mode" else "Switch to dark mode"
                tooltipText = contentDescription
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    stateDescription = if (dark) "Dark mode" else "Light mode"
                }
                setOnClickListener { onToggleTheme() }
            }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginStart = dp(6) })
            // The exit button appears only when a handler is given.
            if (onExit != null) {
                addView(ImageButton(activity).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    backgroundTintList = null
                    background = ripple(canvas, 24, false)
                    setImageDrawable(BoltSymbol("close", ink))
                    setPadding(dp(14), dp(14), dp(14), dp(14))
                    contentDescription = "Exit preview"
                    tooltipText = "Exit preview"
                    setOnClickListener { onExit() }
                }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginStart = dp(2) })
            }
        })
        // This banner is separate from badge. preview alone controls it.
        if (preview) root.addView(text("APP PREVIEW · NO VPN IS RUNNING", 10f, true, muted).apply {
            contentDescription = "App preview. No VPN is running."
            gravity = Gravity.CENTER
            setPadding(dp(20), dp(8), dp(20), dp(6))
        })
        val body = ScrollView(activity).apply {
            // Filling the viewport stretches short content to the visible height instead of
            // leaving it at wrap size.
            setFillViewport(true)
            isVerticalScrollBarEnabled = false
        }
        val content = column().apply { setPadding(dp(22), dp(14), dp(22), dp(22)) }
        body.addView(content, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        // Height 0 with weight 1 gives the body all the space left between the header and the
        // bottom navigation.
        root.addView(body, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        root.addView(navigation(page, onSelect))
        // The view tree is installed before SystemBarInsets.applyTo is given its root.
        activity.setContentView(root)
        SystemBarInsets.applyTo(root)
        return content
    }

    /**
     * Shows a Light and Dark segmented choice with the current theme pre-checked. It calls
     * onChange only when the user picks the other theme. Since this instance's dark is fixed, the
     * caller must rebuild with a new BoltUi to show the change.
     */
    fun appearanceSelector(parent: LinearLayout, onChange: (Boolean) -> Unit) {
        // Generated ids let the change listener tell the two buttons apart without layout
        // resources.
        val lightId = View.generateViewId()
        val darkId = View.generateViewId()
        add(parent, RadioGroup(activity).apply {
            orientation = RadioGroup.HORIZONTAL
            setPadding(dp(4), dp(4), dp(4), dp(4))
            background = shape(canvas, 14, true)
            // Light is added first and Dark second. Only the second gets a start margin, giving a
            // 4 dp gap between them.
            listOf(false, true).forEach { mode ->
                val selected = dark == mode
                addView(RadioButton(activity).apply {
                    id = if (mode) darkId else lightId
                    text = if (mode) "Dark" else "Light"
                    contentDescription = if (mode) "Dark mode" else "Light mode"
                    // Removing the radio circle leaves the ripple background and the sun or moon
                    // icon as the only sign of selection.
                    buttonDrawable = null
                    isChecked = selected
                    isAllCaps = false
                    textSize = 14f
                    gravity = Gravity.CENTER
                    typeface = Typeface.create(if (selected) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
                    setTextColor(if (selected) navy else ink)
                    background = ripple(if (selected) accent else soft, 11, false)
                    setCompoundDrawablesRelative(
                        BoltSymbol(if (mode) "moon" else "sun", if (selected) navy else muted).apply {
                            setBounds(0, 0, dp(18), dp(18))
                        },
                        null,
                        null,
                        null,
                    )
                    compoundDrawablePadding = dp(7)
                    minWidth = 0
                    minimumWidth = 0
                    minHeight = dp(52)
                    minimumHeight = dp(52)
                    setPadding(dp(14), dp(10), dp(14), dp(10))
                }, RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    if (mode) marginStart = dp(4)
                })
            }
            // The listener is attached after isChecked was set above, so building the group does
            // not trigger onChange.
            setOnCheckedChangeListener { _, checked ->
                val nextDark = when {
                    checked == darkId -> true
                    checked == lightId -> false
                    else -> return@setOnCheckedChangeListener
                }
                if (nextDark != dark) onChange(nextDark)
            }
        }, 14)
    }

    companion object {
        /**
         * Returns false, which means light, when nothing has been saved yet.
         */
        fun isDark(context: Context): Boolean {
            val preferences = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            return preferences.getBoolean("dark", false)
        }

        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background,
         * so an isDark call right after sees the new value.
         */
        fun saveDark(context: Context, dark: Boolean) {
            context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("dark", dark)
                .apply()
        }
    }
}
