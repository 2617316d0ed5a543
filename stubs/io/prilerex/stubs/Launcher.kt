/*
 * Stand-in for Android's launcher, for the README's start commands. It starts the stand-in
 * servers, then the app the way Android does (Robolectric creates BoltApplication, then the
 * activity gets its launcher intent), runs the main looper until the screen settles, prints the
 * screen's visible texts and writes the window as a PNG to target/.
 */
package io.prilerex.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.prilerex.app.MainActivity
import io.prilerex.app.TvActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun phone() = launch(MainActivity::class.java, Intent.CATEGORY_LAUNCHER, "phone")

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    fun tv() = launch(TvActivity::class.java, Intent.CATEGORY_LEANBACK_LAUNCHER, "tv")

    private fun launch(type: Class<out Activity>, category: String, name: String) {
        StandIns.start()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(category).setClass(RuntimeEnvironment.getApplication(), type)
        val window = Robolectric.buildActivity(type, intent).setup().get().window.decorView
        // Settled: the same texts for half a second, or ten seconds at most.
        var screen = ""
        var same = 0
        val deadline = System.currentTimeMillis() + 10_000
        while (same < 5 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val now = texts(window).joinToString("\n")
            if (now == screen) same++ else same = 0
            screen = now
        }
        println(screen)
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        val file = File(System.getProperty("screens.dir", "target"), "$name.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $file")
    }

    companion object {
        /** The visible texts of a view tree, in order. */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
            else -> emptyList()
        }
    }
}
