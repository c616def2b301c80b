/*
 * The example: a stand-in for the app's script side, which calls FgBridge, with AndroidHost doing
 * what Android does around the service. It reads the calls file named by -Dcalls, one call a line
 * with fields split on '|', and prints each line and what came back. Run it with
 *   mvn -B -q test -Dtest=HostExample -Dcalls=examples/patrol.calls
 */
package uts.durianfg

import android.app.Notification
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = AndroidHost()
        val app = host.app
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val f = line.split("|")
            val out: Any = when (f[0]) {
                "start" -> FgBridge.start(app, f[1], f[2], f[3].toBoolean()).also { host.runStarted() }
                "fix" -> host.fix(f[1], f[2].toDouble(), f[3].toDouble(), f[4].toFloat(), f[5].toLong())
                "stop" -> FgBridge.stop(app)
                "swipe" -> host.service?.get()?.onTaskRemoved(null) ?: "no service runs"
                "drain" -> FgBridge.drain(app)
                "readDiag" -> FgBridge.readDiag(app)
                "isRunning" -> FgBridge.isRunning()
                "pointCount" -> FgBridge.pointCount()
                "lastAt" -> FgBridge.lastAt()
                "ignoredBattery" -> FgBridge.ignoredBattery(app)
                "requestIgnoreBattery" -> FgBridge.requestIgnoreBattery(app).toString() +
                    (shadowOf(app).nextStartedActivity?.let { " (opened " + it.action + ")" } ?: "")
                "notification" -> host.notification()?.extras?.let {
                    it.getCharSequence(Notification.EXTRA_TITLE).toString() + " | " + it.getCharSequence(Notification.EXTRA_TEXT)
                } ?: "none"
                else -> "unknown call"
            }
            host.settle()
            println("> " + line)
            if (out != Unit) println(out.toString().trimEnd())
        }
    }
}
