/*
 * The rules, branches and error paths that the jobs rest on, reached the way the app and Android
 * reach them.
 */
package uts.durianfg

import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Like JobsTest, each test starts from a fresh AndroidHost, but here the inputs are chosen to land
 * on one side of a rule. They cover fixes at the edges of what is kept, starts with no intent, an
 * empty text or a disabled provider, a refused foreground call, missing files, and each outcome of
 * the battery request. Some tests skip runStarted and build PatrolService through Robolectric
 * directly, so they can pass a null intent or make startForeground throw. Results are read from
 * the track file, the posted notification and the shadows' records.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val host = AndroidHost()
    private val app = host.app
    private val track = File(app.filesDir, PatrolService.FILE_NAME)

    /**
     * Always a fresh start, so each test begins with an empty track. The return value of
     * FgBridge.start is not checked here.
     */
    private fun start(text: String = "东区") {
        FgBridge.start(app, "巡查", text, true)
        host.runStarted()
    }

    private fun notificationText() = host.notification()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun fixesAreFilteredAndTheNotificationRefreshesEvery20Points() {
        start()
        // All three are dropped, so the count stays 0: a fix at 0,0, one with accuracy 0, and one
        // with accuracy 100.5, just past the limit.
        host.fix("gps", 0.0, 0.0, 8f, 1000)
        host.fix("gps", 22.1, 113.1, 0f, 2000)
        host.fix("gps", 22.1, 113.1, 100.5f, 3000)
        assertEquals(0, FgBridge.pointCount())
        // Accuracy of exactly 100 is kept. The network fix that follows carries the same time,
        // 4000, and is not counted.
        host.fix("gps", 22.1, 113.1, 100f, 4000)
        host.fix("network", 22.1, 113.1, 50f, 4000)
        assertEquals(1, FgBridge.pointCount())
        host.fix("gps", 22.1, 113.1, 50f, 5000)
        assertEquals(2, track.readLines().size)
        // i from 3 to 19 adds 17 points, for 19 in all. The text still shows the start text, since
        // no refresh has happened yet.
        for (i in 3..19) host.fix("gps", 22.0 + i / 1000.0, 113.0, 8f, 5000L + i)
        assertEquals("东区", notificationText())
        // The 20th point triggers the refresh. Accuracy 12.7 appears as ±12, so it is truncated
        // rather than rounded to 13.
        host.fix("gps", 22.5, 113.5, 12.7f, 9000)
        assertEquals("已记录 20 个点 · ±12m", notificationText())
    }

    @Test
    fun startVariants() {
        // A sticky restart delivers no intent: the default title is shown.
        val c = Robolectric.buildService(PatrolService::class.java).create()
        // With a null intent, START_STICKY is returned and the default title is shown. The
        // notification is read from lastForegroundNotification because this controller is not the
        // one host tracks.
        assertEquals(Service.START_STICKY, c.get().onStartCommand(null, 0, 1))
        assertEquals("正在巡查", shadowOf(c.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        c.destroy()

        // An empty text shows the default, and only the providers on now are subscribed.
        shadowOf(host.lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // Network is disabled before the start, so only gps is expected to get a request. The
        // enabled state at start decides which providers are subscribed.
        start("")
        assertEquals("正在记录轨迹", notificationText())
        assertEquals(1, shadowOf(host.lm).getLocationRequests(LocationManager.GPS_PROVIDER).size)
        assertTrue(shadowOf(host.lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty())
    }

    @Test
    fun refusedForegroundStopsTheServiceWithoutRecording() {
        FgBridge.start(app, "巡查", "", true)
        // The service is built directly so setThrowInStartForeground takes effect before
        // onStartCommand runs. The service is then expected to return START_NOT_STICKY, stop
        // itself and subscribe to nothing.
        val c = Robolectric.buildService(PatrolService::class.java, shadowOf(app).nextStartedService).create()
        shadowOf(c.get()).setThrowInStartForeground(IllegalStateException("refused"))
        assertEquals(Service.START_NOT_STICKY, c.get().onStartCommand(c.intent, 0, 1))
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        assertFalse(FgBridge.isRunning())
        assertTrue(shadowOf(host.lm).getRequestLocationUpdateListeners().isEmpty())
        // The diag line is expected to carry the exception's simple class name and message, logged
        // once the fallback has also failed.
        assertTrue(FgBridge.readDiag(app).contains("退回也失败: IllegalStateException refused"))
    }

    @Test
    fun drainAndReadDiagWithoutFiles() {
        // With no track or diag file yet, both readers return an empty string.
        assertEquals("", FgBridge.drain(app))
        assertEquals("", FgBridge.readDiag(app))
    }

    @Test
    fun batteryRequestBranches() {
        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(pm).setIgnoringBatteryOptimizations(app.packageName, true)
        // When the app is already exempt, the call reports true without opening any page.
        assertTrue(FgBridge.requestIgnoreBattery(app))
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(pm).setIgnoringBatteryOptimizations(app.packageName, false)

        // Only the list page resolves: it is opened instead of the request page.
        shadowOf(app).checkActivities(true)
        val list = ComponentName("com.android.settings", "com.android.settings.BatteryList")
        shadowOf(app.packageManager).addActivityIfNotPresent(list)
        // The filter needs CATEGORY_DEFAULT, since implicit intents passed to startActivity carry
        // that category.
        shadowOf(app.packageManager).addIntentFilterForActivity(list, IntentFilter("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        assertTrue(FgBridge.requestIgnoreBattery(app))
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(app).nextStartedActivity.action)

        // Neither page resolves.
        shadowOf(app.packageManager).removeActivity(list)
        // Once the list page is removed neither intent resolves, and the call reports false with
        // nothing started.
        assertFalse(FgBridge.requestIgnoreBattery(app))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
