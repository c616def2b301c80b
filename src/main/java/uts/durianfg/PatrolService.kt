/*
 * Runs a foreground service that listens to GPS and network location and appends each accepted fix
 * as one JSON line to a private file, with timestamped diagnostics written to a second file.
 * onStartCommand reads the extras from FgBridge.start and may truncate both files. It then
 * promotes the service to the foreground with a notification and registers the listener, which
 * onDestroy removes. Every fix goes through appendPoint, which filters it, writes it and updates
 * the companion fields that FgBridge reads from another thread. Every 20 points the notification
 * text is rebuilt with the count and accuracy.
 */
package uts.durianfg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import java.io.File

/**
 * 巡查轨迹采集前台服务（Android 专用）。
 *
 * 生命周期：JS 调 FgBridge.start() 起，调 FgBridge.stop() 停。
 * 服务自己监听定位、每个点 append 到 app 私有目录的 patrol_track.jsonl。
 * FgBridge.drain() 取走点 + 清空文件。
 *
 * 通知渠道在 8.0+ 必须先建。
 */
class PatrolService : Service() {

    /**
     * These fields live per process, not per service instance, and are marked volatile so that
     * FgBridge reads the latest values written on the location callback thread.
     */
    companion object {
        const val NOTI_ID = 20001
        const val CHANNEL_ID = "durian_patrol"
        const val FILE_NAME = "patrol_track.jsonl"
        // 自诊断日志文件（app 私有目录）
        const val DIAG_FILE = "patrol_diag.log"
        // 精度 >100m 不记
        const val BAD_ACC = 100.0f

        // 服务是否在运行
        @Volatile
        var running: Boolean = false
        @Volatile
        var pointCount: Int = 0
        @Volatile
        var lastLat: Double = 0.0
        @Volatile
        var lastLon: Double = 0.0
        @Volatile
        var lastAcc: Float = 0f
        /**
         * lastLat, lastLon and lastAt let appendPoint drop an exact repeat of the previous fix;
         * they are never reset, so they carry over across restarts within the process.
         */
        @Volatile
        var lastAt: Long = 0
    }

    private var lm: LocationManager? = null
    private var listener: LocationListener? = null
    private var outFile: File? = null
    private var title: String = "正在巡查"
    private var text: String = ""
    /**
     * appendPoint posts notification refreshes only while this is true.
     */
    private var fgOk: Boolean = false

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // app 私有目录
        outFile = File(filesDir, FILE_NAME)
        pointCount = 0
        diag("onCreate sdk=" + Build.VERSION.SDK_INT)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        title = intent?.getStringExtra("title") ?: "正在巡查"
        text = intent?.getStringExtra("text") ?: ""
        // fresh=true：清空上轮遗留的点文件 + 诊断日志 + 计数
        // fresh=false：保留已写的点文件，只做续采
        val fresh = intent?.getBooleanExtra("fresh", true) ?: false
        // A missing extra counts as fresh=true; a null intent, as delivered on a sticky restart
        // after the process was killed, resumes so the undrained points are kept.
        diag("onStartCommand title=" + title + " fresh=" + fresh)
        if (fresh) {
            try { outFile?.writeText("") } catch (ignore: Exception) {}
            // This truncation also erases the onCreate and onStartCommand lines just logged, so
            // the next line becomes the first entry of the new log.
            try { File(filesDir, DIAG_FILE).writeText("") } catch (ignore: Exception) {}
            pointCount = 0
            diag("新一轮巡查：清空旧点")
        } else {
            // Resuming keeps the count in step with the file; with 37 lines the next refresh
            // happens at 40.
            pointCount = countLines()
            diag("续采：已有 " + pointCount + " 点")
        }
        // 先起前台：优先带 type=location，失败再退回不带 type
        try {
            // On API 29+ this passes the location type; if that throws, the plain two-argument
            // call is tried once.
            startForegroundCompat()
            fgOk = true
            diag("startForeground 成功 id=" + NOTI_ID)
        } catch (e: Exception) {
            diag("startForeground(type=location) 失败: " + e.javaClass.simpleName + " " + (e.message ?: ""))
            // 不带 type 退回兜底再试一次
            try {
                startForeground(NOTI_ID, buildNotification())
                fgOk = true
                diag("退回 startForeground(无 type) 成功")
            } catch (e2: Exception) {
                fgOk = false
                diag("退回也失败: " + e2.javaClass.simpleName + " " + (e2.message ?: ""))
                // With no foreground state the service stops itself and returns NOT_STICKY so the
                // system does not recreate it, and location is never started.
                running = false
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // startLocation returns at once if lm is already set, so a repeated start command does not
        // register the listener twice.
        startLocation()
        running = true
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 用户从最近任务划走：停止服务
        diag("onTaskRemoved")
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    private fun diag(msg: String) {
        try {
            // Each line is epoch milliseconds and then the message; write errors are swallowed, so
            // a failed diagnostic write never stops the service.
            File(filesDir, DIAG_FILE).appendText(System.currentTimeMillis().toString() + " " + msg + "\n")
        } catch (ignore: Exception) {}
    }

    override fun onDestroy() {
        diag("onDestroy 点数=" + pointCount)
        running = false
        try {
            if (listener != null && lm != null) {
                // One listener was registered for both providers, so a single removeUpdates ends
                // both.
                lm?.removeUpdates(listener!!)
            }
        } catch (ignore: Exception) {}
        lm = null
        listener = null
        super.onDestroy()
    }

    /** 构建一条常驻通知。 */
    private fun buildNotification(): Notification {
        val builder: Notification.Builder
        if (Build.VERSION.SDK_INT >= 26) {
            builder = Notification.Builder(this, CHANNEL_ID)
        } else {
            builder = Notification.Builder(this)
        }
        builder.setContentTitle(title)
            .setContentText(if (text.isEmpty()) "正在记录轨迹" else text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setWhen(System.currentTimeMillis())
        // 点通知回到本 App
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        if (launch != null) {
            // From Android 12 a PendingIntent must state its mutability, and IMMUTABLE is
            // available from API 23.
            var flags = PendingIntent.FLAG_UPDATE_CURRENT
            if (Build.VERSION.SDK_INT >= 23) {
                flags = flags or PendingIntent.FLAG_IMMUTABLE
            }
            // Request code 0 with UPDATE_CURRENT reuses the same PendingIntent each time the
            // notification is rebuilt.
            val pi = PendingIntent.getActivity(this, 0, launch, flags)
            builder.setContentIntent(pi)
        }
        return builder.build()
    }

    // 通知渠道（8.0+ 必须有）
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(CHANNEL_ID, "巡查记录", NotificationManager.IMPORTANCE_DEFAULT)
                ch.description = "巡查期间常驻显示，用于保持后台定位"
                ch.setShowBadge(false)
                nm.createNotificationChannel(ch)
            }
        }
    }

    /**
     * 起前台服务：Android 10+ 显式带 foregroundServiceType=location，
     * 更低版本不带 type。
     */
    private fun startForegroundCompat() {
        // On API 26+ the channel must exist before a notification is posted on it.
        ensureChannel()
        val n = buildNotification()
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTI_ID, n)
        }
    }

    // 刷新通知文案
    private fun refreshNotification() {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // notify with NOTI_ID replaces the foreground notification in place, and
            // setOnlyAlertOnce keeps updates silent.
            nm.notify(NOTI_ID, buildNotification())
        } catch (ignore: Exception) {}
    }

    private fun startLocation() {
        if (lm != null) return
        try {
            val mgr = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            if (mgr == null) {
                diag("LocationManager 拿不到")
                return
            }
            lm = mgr
            listener = object : LocationListener {
                override fun onLocationChanged(loc: Location) {
                    appendPoint(loc)
                }
                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) { diag("provider 开启 " + provider) }
                override fun onProviderDisabled(provider: String) { diag("provider 关闭 " + provider) }
            }
            // Only providers enabled right now are subscribed; one turned on later is only logged
            // by onProviderEnabled.
            val gpsOn = mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val netOn = mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            diag("provider gps=" + gpsOn + " network=" + netOn)
            // GPS（1s）+ network（5s）双注册，minDist=0
            if (gpsOn) {
                // No looper is passed, so callbacks arrive on this thread's looper, the main
                // thread here, at a minimum of 1000 ms for GPS and 5000 ms for network, with no
                // distance threshold.
                mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener!!)
            }
            if (netOn) {
                mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 0f, listener!!)
            }
            diag("requestLocationUpdates 已提交")
        } catch (e: SecurityException) {
            // Without permission nothing is registered, but the service stays in the foreground
            // with running true and records no points.
            diag("没有定位权限: " + (e.message ?: ""))
        } catch (e: Exception) {
            diag("startLocation 异常: " + e.javaClass.simpleName + " " + (e.message ?: ""))
        }
    }

    private fun countLines(): Int {
        return try {
            val f = File(filesDir, FILE_NAME)
            if (!f.exists()) 0 else f.readLines().count { it.trim().isNotEmpty() }
        } catch (e: Exception) { 0 }
    }

    private fun appendPoint(loc: Location) {
        val lat = loc.latitude
        val lon = loc.longitude
        // Exactly 0,0 is treated as no fix and dropped.
        if (lat == 0.0 && lon == 0.0) return
        val acc = loc.accuracy
        // Accuracy must lie in (0, 100] metres: 35.2 is kept, while 0 or 120 is dropped.
        if (acc <= 0f || acc > BAD_ACC) return
        val t = loc.time
        // Drops a fix whose time and coordinates all equal the last accepted one, such as the same
        // fix delivered twice.
        if (t == lastAt && lat == lastLat && lon == lastLon) return
        // Numbers are written with Kotlin's toString, a null provider becomes an empty string, and
        // the trailing newline keeps one object per line.
        val line = "{\"lat\":" + lat + ",\"lon\":" + lon + ",\"acc\":" + acc + ",\"t\":" + t + ",\"p\":\"" + (loc.provider ?: "") + "\"}\n"
        try {
            synchronized(PatrolService) { outFile?.appendText(line) }
        } catch (e: Exception) {
            diag("写文件失败: " + (e.message ?: ""))
            // After a failed write the counters and last-fix fields are left unchanged.
            return
        }
        // Taken before the increment, so it is true only for the first point after a fresh start.
        val first = pointCount == 0
        pointCount++
        lastLat = lat
        lastLon = lon
        lastAcc = acc
        lastAt = t
        if (first) {
            // 首个点才落诊断（证明 listener 真有回调）
            diag("首点 lat=" + lat + " lon=" + lon + " acc=" + acc + " p=" + (loc.provider ?: ""))
        }
        // 每 20 个点刷一次通知文案
        if (pointCount % 20 == 0) {
            // With 40 points and acc 12.7 the text reads 已记录 40 个点 · ±12m, since toInt truncates.
            text = "已记录 " + pointCount + " 个点 · ±" + acc.toInt() + "m"
            if (fgOk) {
                refreshNotification()
            }
        }
    }
}
