/*
 * One test for each job of the script side: FgBridge is called as the app calls it, and
 * AndroidHost runs PatrolService and delivers fixes as Android would.
 */
package uts.durianfg

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Each test builds a fresh AndroidHost, so PatrolService's companion fields are reset, location
 * permission is granted and both providers are on. It then calls FgBridge as the app would, and
 * host.runStarted runs the intent that FgBridge.start queued. Fixes go through host.fix, which
 * first advances the main looper five seconds. Assertions read the track file and diag log in the
 * app's files directory directly, next to FgBridge's status calls, so each job is checked both by
 * what was written and by what the bridge reports. Stopping only takes effect once host.settle has
 * run.
 */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val host = AndroidHost()
    private val app = host.app
    private val track = File(app.filesDir, PatrolService.FILE_NAME)
    private val diagLog = File(app.filesDir, PatrolService.DIAG_FILE)

    /**
     * The return of FgBridge.start is asserted first. runStarted returns without doing anything
     * when no start intent is queued, so a refused start would otherwise surface only later, as a
     * missing service.
     */
    private fun start(fresh: Boolean) {
        assertTrue(FgBridge.start(app, "巡查", "东区", fresh))
        host.runStarted()
    }

    @Test
    fun freshStartEmptiesFilesAndRecordsInTheForeground() {
        // Stale lines and a nonzero counter are planted so the fresh start has something to clear.
        // Without them the empty-file and zero-count checks below would pass trivially.
        track.writeText("{\"old\":1}\n")
        diagLog.writeText("old line\n")
        PatrolService.pointCount = 5
        assertTrue(FgBridge.start(app, "巡查", "东区", true))
        // peekNextStartedService leaves the intent queued, so runStarted can still take it with
        // nextStartedService.
        val sent = shadowOf(app).peekNextStartedService()
        assertEquals(PatrolService::class.java.name, sent.component!!.className)
        assertEquals("巡查", sent.getStringExtra("title"))
        assertEquals("东区", sent.getStringExtra("text"))
        assertTrue(sent.getBooleanExtra("fresh", false))
        host.runStarted()

        assertEquals("", track.readText())
        assertFalse(diagLog.readText().contains("old line"))
        assertEquals(0, FgBridge.pointCount())
        val n = host.notification()!!
        assertEquals(PatrolService.CHANNEL_ID, n.channelId)
        assertEquals("巡查", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("东区", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(nm.getNotificationChannel(PatrolService.CHANNEL_ID) != null)
        // The test expects gps to be requested every 1000 ms and network every 5000 ms. single()
        // also fails if a provider was subscribed more than once.
        assertEquals(1000L, shadowOf(host.lm).getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
        assertEquals(5000L, shadowOf(host.lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).single().intervalMillis)
        assertTrue(FgBridge.isRunning())
    }

    @Test
    fun resumeKeepsPointsAndCountsNonBlankLines() {
        // Two real lines plus an empty line and a whitespace-only line: the expected count of 2
        // shows that blank lines are not counted as points. With fresh false, the file must come
        // back byte for byte.
        val kept = "{\"lat\":1}\n\n{\"lat\":2}\n  \n"
        track.writeText(kept)
        start(false)
        assertEquals(kept, track.readText())
        assertEquals(2, FgBridge.pointCount())

        // The process is killed mid-patrol and the system restarts the sticky service with no intent.
        AndroidHost()
        // The second AndroidHost resets the companion fields, as a new process would.
        // onStartCommand with a null intent then has to rebuild the count of 2 from the file
        // alone.
        Robolectric.buildService(PatrolService::class.java).create().get().onStartCommand(null, 0, 1)
        assertEquals(kept, track.readText())
        assertEquals(2, FgBridge.pointCount())
    }

    @Test
    fun fixIsAppendedAsOneJsonLine() {
        start(true)
        host.fix("gps", 22.5401, 113.93412, 8.5f, 1765900001000)
        // Fields come in the order lat, lon, acc, t, p, with the numbers written as given. Each
        // record ends in a newline, so appends stay one JSON object per line.
        assertEquals("{\"lat\":22.5401,\"lon\":113.93412,\"acc\":8.5,\"t\":1765900001000,\"p\":\"gps\"}\n", track.readText())
        assertTrue(diagLog.readText().contains("首点 lat=22.5401 lon=113.93412 acc=8.5 p=gps"))
    }

    @Test
    fun drainHandsEachPointOutOnce() {
        start(true)
        host.fix("gps", 22.1, 113.1, 8f, 1000)
        host.fix("network", 22.2, 113.2, 30f, 2000)
        // Two points give two newline-terminated lines, so lines() yields a third, empty string.
        // The second drain returning "" shows the file is emptied as it is handed out.
        val lines = FgBridge.drain(app).lines()
        assertEquals(3, lines.size)
        assertTrue(lines[0].contains("\"p\":\"gps\"") && lines[1].contains("\"p\":\"network\""))
        assertEquals("", lines[2])
        assertEquals("", FgBridge.drain(app))
    }

    @Test
    fun readDiagHandsOutTimestampedLinesOnce() {
        start(true)
        // substringAfter(' ') drops the leading number, which the regex requires to be digits
        // followed by a space. Reading is expected to leave the log file empty.
        val lines = FgBridge.readDiag(app).trimEnd().lines()
        assertEquals("新一轮巡查：清空旧点", lines[0].substringAfter(' '))
        assertTrue(lines.all { Regex("^\\d+ .+").matches(it) })
        assertEquals("", diagLog.readText())
    }

    @Test
    fun statusFollowsTheRecording() {
        assertFalse(FgBridge.isRunning())
        assertEquals(0, FgBridge.pointCount())
        // With nothing recorded, lastAt is 0.0. After fixes it is the latest fix time in
        // milliseconds as a Double, here 1765900002000.
        assertEquals(0.0, FgBridge.lastAt(), 0.0)
        start(true)
        host.fix("gps", 22.1, 113.1, 8f, 1765900001000)
        host.fix("gps", 22.2, 113.2, 8f, 1765900002000)
        assertTrue(FgBridge.isRunning())
        assertEquals(2, FgBridge.pointCount())
        assertEquals(1765900002000.0, FgBridge.lastAt(), 0.0)
    }

    @Test
    fun stopEndsTheServiceAndKeepsTheTrack() {
        start(true)
        host.fix("gps", 22.1, 113.1, 8f, 1000)
        FgBridge.stop(app)
        // stop only sends stopService. settle is what sees the stopped intent and destroys the
        // controller, so the checks must come after it.
        host.settle()
        assertFalse(FgBridge.isRunning())
        assertTrue(shadowOf(host.lm).getRequestLocationUpdateListeners().isEmpty())
        // A fix sent after the stop reaches no listener. The count stays at 1, and drain returns
        // only the first line.
        host.fix("gps", 22.2, 113.2, 8f, 2000)
        assertEquals(1, FgBridge.pointCount())
        assertTrue(diagLog.readText().contains("onDestroy 点数=1"))
        assertEquals(1, FgBridge.drain(app).trimEnd().lines().size)
    }

    @Test
    fun swipeFromRecentsStopsTheService() {
        start(true)
        // onTaskRemoved is called as a swipe from recents would call it. settle then destroys the
        // service because it stopped itself.
        host.service!!.get().onTaskRemoved(null)
        host.settle()
        assertFalse(FgBridge.isRunning())
        assertTrue(shadowOf(host.lm).getRequestLocationUpdateListeners().isEmpty())
    }

    @Test
    fun ignoredBatteryReportsTheExemption() {
        assertFalse(FgBridge.ignoredBattery(app))
        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        // ignoredBattery is expected to follow the power manager's per-package exemption as it
        // stands at each call.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(FgBridge.ignoredBattery(app))
    }

    @Test
    fun requestIgnoreBatteryOpensTheRequestPage() {
        // With no exemption, the request page is expected to open with FLAG_ACTIVITY_NEW_TASK,
        // which starting an activity from an Application context requires.
        assertTrue(FgBridge.requestIgnoreBattery(app))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", opened.action)
        assertEquals(Uri.parse("package:com.Garteza.durian"), opened.data)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
