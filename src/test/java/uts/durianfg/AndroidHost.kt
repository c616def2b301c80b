/*
 * Stand-in for what Android does around PatrolService, on Robolectric; HostExample and the tests
 * share it. It starts as a fresh app process with location permission granted and the gps and
 * network providers on, runs the service with the intent that FgBridge.start sent, delivers fixes
 * through the LocationManager, and destroys the service once stopService named it or it stopped
 * itself.
 */
package uts.durianfg

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

class AndroidHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    var service: ServiceController<PatrolService>? = null
    private var startId = 0

    init {
        // A new process: PatrolService's companion fields start at their initial values.
        PatrolService.running = false
        PatrolService.pointCount = 0
        PatrolService.lastLat = 0.0
        PatrolService.lastLon = 0.0
        PatrolService.lastAcc = 0f
        PatrolService.lastAt = 0
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /** Runs PatrolService with the intent that FgBridge.start sent, creating it when none runs. */
    fun runStarted() {
        val intent = shadowOf(app).nextStartedService ?: return
        val c = service ?: Robolectric.buildService(PatrolService::class.java, intent).create()
        service = c
        c.withIntent(intent).startCommand(0, ++startId)
        settle()
    }

    /** A fix from the provider; time passes first, since fixes sooner than the interval are dropped. */
    fun fix(provider: String, lat: Double, lon: Double, acc: Float, time: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val loc = Location(provider)
        loc.latitude = lat
        loc.longitude = lon
        loc.accuracy = acc
        loc.time = time
        loc.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(lm).simulateLocation(loc)
        settle()
    }

    /** The notification that the service has posted, as the user sees it. */
    fun notification(): Notification? {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(nm).getNotification(PatrolService.NOTI_ID)
    }

    /** Runs what is posted, then destroys the service if stopService named it or it stopped itself. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        val c = service ?: return
        val stopped = shadowOf(app).nextStoppedService
        if (stopped?.component?.className == PatrolService::class.java.name || shadowOf(c.get()).isStoppedBySelf) {
            c.destroy()
            service = null
        }
    }
}
