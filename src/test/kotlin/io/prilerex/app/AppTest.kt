package io.prilerex.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.prilerex.stubs.ControlServer
import io.prilerex.stubs.Launcher
import io.prilerex.stubs.StandIns
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/** Starts the stand-ins and does the host's part for the tests: looper, services, browser. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<ConnectionService>? = null

    @Before
    fun startStandIns() {
        StandIns.start()
        StandIns.seen.clear()
    }

    @After
    fun stopService() {
        StandIns.intercept = null
        service?.destroy()
    }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    fun until(seconds: Int = 10, seen: () -> Any? = { Runtime.state }, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("Timed out at ${seen()}")
            Thread.sleep(20)
        }
    }

    fun texts(activity: Activity) = Launcher.texts(activity.window.decorView)

    fun shows(activity: Activity, text: String) = until(seen = { texts(activity) }) { texts(activity).any { text in it } }

    private fun find(view: View, test: (View) -> Boolean): View? = if (test(view)) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), test) } }

    fun view(activity: Activity, text: String): View = find(activity.window.decorView) {
        it.isShown && ((it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text)
    } ?: throw AssertionError("No \"$text\" in ${texts(activity)}")

    fun click(activity: Activity, text: String) {
        var target = view(activity, text)
        while (!target.isClickable) target = target.parent as View
        target.performClick()
        until { true }
    }

    fun type(activity: Activity, hint: String, value: String) =
        (find(activity.window.decorView) { it is EditText && it.hint == hint } as EditText).setText(value)

    fun dialog(): AlertDialog {
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    fun agree() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { true }
    }

    /** The user allows the VPN; Android remembers it, so prepare() answers null from then on. */
    fun grant(activity: Activity, request: Intent) {
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
    }

    /** Android starts the services the app asks for; the same instance runs until it stops itself. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val running = service?.takeIf { !shadowOf(it.get()).isStoppedBySelf }
            (running ?: Robolectric.buildService(ConnectionService::class.java, intent).create().also { service = it })
                .withIntent(intent).startCommand(0, 1)
        }
    }

    fun connectionService() = service!!.get()

    fun phone(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    /** Chooses a sign-in provider and returns the browser intent that the app starts. */
    fun browserFor(main: MainActivity, provider: String): Intent {
        shows(main, provider)
        click(main, provider)
        var browser: Intent? = null
        until { browser = shadowOf(main).nextStartedActivity; browser != null }
        return browser!!
    }

    /** Asks for an e-mailed code, as a user does. */
    fun codeSent(email: String): MainActivity {
        val main = phone()
        shows(main, "Continue with email")
        type(main, "you@example.com", email)
        click(main, "Continue with email")
        shows(main, "Check your inbox")
        return main
    }

    /** Signs in through the e-mailed code. */
    fun signedIn(email: String = "user${System.nanoTime()}@example.com"): MainActivity {
        val main = codeSent(email)
        type(main, "6-digit code", ControlServer.outbox.getValue(email))
        click(main, "Verify & sign in")
        shows(main, "YOUR CONNECTION")
        return main
    }

    /** Connect from Home: consent once, then the service brings the tunnel up. */
    fun connect(main: MainActivity) {
        click(main, "Connect VPN")
        if (!VpnDisclosure.accepted(app)) agree()
        shadowOf(main).nextStartedActivityForResult?.let { grant(main, it.intent) }
        until { runServices(); Runtime.state == "Connected" }
        shows(main, "Disconnect")
    }

    /** A launch with auto-connect on connects, and resuming again starts no second connection. */
    fun connectsOnce(next: ActivityController<*>) {
        until { runServices(); Runtime.state == "Connected" }
        next.pause().resume()
        until { true }
        assertNull(shadowOf(app).peekNextStartedService())
    }

    /** The user taps [text] and leaves the screen while [path] is answered; no dialog opens late. */
    fun leavesWhileLoading(screen: ActivityController<*>, text: String, path: String) {
        val held = CountDownLatch(1)
        StandIns.intercept = { if (it.path == path) held.await(); null }
        click(screen.get(), text)
        screen.pause().stop().destroy()
        held.countDown()
        ReflectionHelpers.getField<ExecutorService>(screen.get(), "worker").awaitTermination(10, TimeUnit.SECONDS)
        until { true }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        StandIns.intercept = null
    }
}
