/*
 * Finishes a project switch from a separate process. It receives the main process's pid and a
 * binder that lives as long as that process. If the binder still answers and the pid is verified,
 * it kills that process, then polls the binder until it dies and opens TenantPickerActivity in a
 * fresh task. isRestartProcess reads /proc/self/cmdline to tell whether code runs in the
 * ":tenant_restart" process. On any failure a message stays on screen instead of the activity
 * finishing.
 */
package com.soltanex

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.widget.TextView
import java.io.File

class TenantRestartActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    /**
     * Makes the kill and the wait run once per instance, not on every resume; a recreated instance
     * starts again at false.
     */
    private var started = false

    companion object {
        fun isRestartProcess(): Boolean {
            // cmdline holds NUL-separated arguments, and the first is the process name, such as
            // "<package>:tenant_restart".
            val cmdline = File("/proc/self/cmdline").readText().substringBefore('\u0000')
            return cmdline.endsWith(":tenant_restart")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply {
            text = "Открываем выбранный проект…"
            setTextColor(android.graphics.Color.WHITE)
            setBackgroundColor(android.graphics.Color.rgb(5, 10, 22))
            gravity = android.view.Gravity.CENTER
            textSize = 18f
        }
        setContentView(status)
    }

    override fun onResume() {
        super.onResume()
        if (started) return
        started = true
        val mainLifetime: IBinder? = intent.extras?.getBinder("main_lifetime")
        val pid = intent.getIntExtra("main_pid", -1)
        // Also refuses its own pid, so this process never kills itself.
        if (mainLifetime == null || pid <= 0 || pid == Process.myPid()) {
            status.text = "Не удалось сменить проект. Закройте и откройте приложение."
            return
        }
        if (mainLifetime.pingBinder()) {
            val manager = getSystemService(ActivityManager::class.java)!!
            // Kills only a process with this pid, this uid and a name equal to the package, the
            // main process, so a pid reused by another process is left alone.
            val matchingProcess = manager.runningAppProcesses.orEmpty().any {
                it.pid == pid && it.uid == Process.myUid() && it.processName == packageName
            }
            if (!matchingProcess) {
                status.text = "Не удалось завершить переключение. Откройте приложение заново."
                return
            }
            Process.killProcess(pid)
        }
        // Waits at most five seconds, checking every 50 ms, which is about 100 checks.
        val deadline = SystemClock.elapsedRealtime() + 5_000L
        fun wait() {
            // A dead process's binder stops answering pings. This also covers a main process that
            // was already dead before the kill step.
            if (!mainLifetime.pingBinder()) {
                val picker = Intent(this, TenantPickerActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(picker)
                finishAndRemoveTask()
            } else if (SystemClock.elapsedRealtime() < deadline) {
                handler.postDelayed({ wait() }, 50)
            } else {
                status.text = "Не удалось завершить переключение. Откройте приложение заново."
            }
        }
        wait()
    }

    override fun onDestroy() {
        // Drops any queued poll so wait never runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
