/*
 * Exposes to the script side the calls that start and stop PatrolService and collect what it
 * records. start passes title, text and fresh as intent extras, which the service reads in
 * onStartCommand. drain and readDiag read the service's files in filesDir and then truncate them,
 * so each record is handed out once. isRunning, pointCount and lastAt read the service's volatile
 * companion fields, and the two battery methods check or request exemption from battery
 * optimization. Failures are caught and become false or an empty string instead of being thrown.
 */
package uts.durianfg

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import java.io.File

/**
 * JS 侧入口。
 * start/stop/drain/isRunning —— 管前台服务启停 + 取点。
 */
object FgBridge {

    /** 开始后台定位前台服务。 */
    fun start(ctx: Context, title: String, text: String, fresh: Boolean): Boolean {
        // True only means the start request raised no exception; whether the service reached the
        // foreground is decided later in onStartCommand, which stops itself if both
        // startForeground attempts fail.
        return try {
            val intent = Intent(ctx, PatrolService::class.java)
            intent.putExtra("title", title)
            intent.putExtra("text", text)
            // With fresh=true the service truncates the track file, the diag log and the counter;
            // with false it keeps the existing points and recounts them from the file.
            intent.putExtra("fresh", fresh)
            if (Build.VERSION.SDK_INT >= 26) {
                // 8.0+ 后台起服务必须用 startForegroundService，系统侧 5s 内必须 startForeground
                ctx.startForegroundService(intent)
            } else {
                ctx.startService(intent)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /** 停止前台服务（收工）。 */
    fun stop(ctx: Context) {
        try {
            // stopService leads to onDestroy, which clears running and removes the location
            // listener; the track file stays on disk for a later drain.
            ctx.stopService(Intent(ctx, PatrolService::class.java))
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * 取走服务攒下的点。
     * 返回行分隔的 jsonl 串，读完清空文件。没有就返回空串。
     */
    fun drain(ctx: Context): String {
        val f = File(ctx.filesDir, PatrolService.FILE_NAME)
        if (!f.exists()) return ""
        return try {
            // Each non-empty line is one JSON object with lat, lon, acc, t and p, and the text is
            // returned as is, trailing newline included.
            // Held against appendPoint, so a fix is not written between the read and the truncate.
            synchronized(PatrolService) {
                val s = f.readText()
                // 读完清空
                f.writeText("")
                s
            }
        } catch (e: Exception) {
            ""
        }
    }

    /** 服务当前是否在运行。 */
    fun isRunning(): Boolean {
        return PatrolService.running
    }

    /**
     * 取走服务的自诊断日志（排障用）。读完清空。
     */
    fun readDiag(ctx: Context): String {
        val f = File(ctx.filesDir, PatrolService.DIAG_FILE)
        if (!f.exists()) return ""
        return try {
            val s = f.readText()
            f.writeText("")
            s
        } catch (e: Exception) {
            ""
        }
    }

    /** 当前已记录点数（排障用）。 */
    fun pointCount(): Int {
        // Counts points accepted since the last start; on a non-fresh start it is reloaded from
        // the non-blank lines left in the file.
        return PatrolService.pointCount
    }

    /** 当前最新点的时间戳（毫秒）。 */
    fun lastAt(): Double {
        // The fix time from Location.getTime of the last accepted point; it is 0 until a point has
        // been accepted in this process.
        return PatrolService.lastAt.toDouble()
    }

    /**
     * 是否已在电池优化白名单。
     * 返回 true=已在白名单（SDK<23 直接 true）；false=未加入或查询失败。
     */
    fun ignoredBattery(ctx: Context): Boolean {
        // Battery optimization exemption does not exist below API 23, so those versions report
        // true.
        if (Build.VERSION.SDK_INT < 23) return true
        return try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(ctx.packageName)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 请求加入电池白名单（弹系统"允许 app 一直在后台运行"对话框）。已在白名单则不弹。
     * 返回 true=已在白名单或已打开设置页；false=系统不支持或两个设置页都打不开。
     */
    fun requestIgnoreBattery(ctx: Context): Boolean {
        // Below API 23 this returns false, even though ignoredBattery returns true for the same
        // versions.
        if (Build.VERSION.SDK_INT < 23) return false
        // 已在白名单就不弹
        try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (pm.isIgnoringBatteryOptimizations(ctx.packageName)) return true
        } catch (ignore: Exception) {}
        var ok: Boolean = false
        // 第一选择：系统白名单请求页（直接弹"允许一直在后台运行"）
        try {
            val intent = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
            intent.data = Uri.parse("package:" + ctx.packageName)
            // NEW_TASK is needed because ctx need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            ok = true
        } catch (e1: Exception) {
            // 第二选择：兜底，打开电池优化全列表页
            try {
                val listIntent = Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
                listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(listIntent)
                ok = true
            } catch (e2: Exception) {
                ok = false
            }
        }
        return ok
    }
}
