/*
 * Application entry point that schedules device tasks, initialises client reporting and sends
 * status heartbeats while the app is in the foreground. At start it copies the reporting device ID
 * into stored settings if none is saved yet. A process lifecycle observer starts a heartbeat loop
 * on foreground and cancels it on background. Each heartbeat reads settings and server config
 * fresh on the IO scope, and is skipped while the device ID, token or server base is blank.
 */
package com.lorlavan.blackeagleai

import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import com.lorlavan.blackeagleai.data.config.ServerConfigLoader
import com.lorlavan.blackeagleai.data.db.DatabaseProvider
import com.lorlavan.blackeagleai.data.network.DeviceApiClient
import com.lorlavan.blackeagleai.data.network.HttpClientProvider
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import com.lorlavan.blackeagleai.data.reporting.ClientReporting
import com.lorlavan.blackeagleai.worker.DeviceTaskScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * BlackEagleApp - 应用入口
 *
 * 负责初始化应用级别的组件, 包括:
 * - 定时任务调度
 * - 应用生命周期监听 (前后台状态)
 * - 前后台状态心跳上报
 */
class BlackEagleApp : Application(), Configuration.Provider {
    // WorkManager initialises from this on first use instead of from its startup provider.
    override val workManagerConfiguration: Configuration = Configuration.Builder().build()

    /**
     * SupervisorJob keeps one failed heartbeat or sync coroutine from cancelling the others; the
     * scope is never cancelled, so it lives as long as the process.
     */
    private val heartbeatScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Non-null only while a foreground loop may be running; it is set and cleared from the
     * main-thread lifecycle callbacks.
     */
    private var foregroundHeartbeatJob: Job? = null
    private val foregroundHeartbeatIntervalMs = 60_000L

    override fun onCreate() {

        super.onCreate()

        //
        // 应用启动即调度任务
        //
        DeviceTaskScheduler.schedule(this)


        //
        // 初始化客户端上报模块
        // (应用启动时执行一次)
        //
        ClientReporting.init(this)
        // Called after ClientReporting.init so the reporting module is set up before its device ID
        // is read; the work itself runs asynchronously.
        syncReportingDeviceIdToSettings()

        //
        // 监听应用生命周期
        // onStart: 应用进入前台
        // onStop: 应用进入后台
        //
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            AppLifecycleObserver()
        )
    }

    /**
     * 同步设备ID到 Settings
     * (仅在 Settings 中设备ID为空时写入)
     */
    private fun syncReportingDeviceIdToSettings() {
        heartbeatScope.launch {
            val db = DatabaseProvider.get(applicationContext)
            val repo = SettingsRepository(db.settingDao())
            val settings = repo.getSettings()
            // A saved device ID is never overwritten; the reporting ID only fills an empty one.
            if (settings.deviceId.isNotBlank()) return@launch

            val deviceId = ClientReporting.getOrCreateDeviceId(applicationContext)
            if (deviceId.isBlank()) return@launch

            repo.updateSettings(settings.copy(deviceId = deviceId))
        }
    }

    /**
     * 应用生命周期观察器
     *
     * 监听应用前后台状态变化
     */
    private inner class AppLifecycleObserver : DefaultLifecycleObserver {

        /**
         * 应用进入前台
         * (每次打开应用时触发)
         */
        override fun onStart(owner: LifecycleOwner) {
            // The loop waits before its first beat, so beats go out at 0 s, 60 s, 120 s and so on
            // while in the foreground.
            sendHeartbeat()  // 立即上报一次
            startForegroundHeartbeatLoop()
        }

        /**
         * 应用进入后台
         * (切换到其他应用时触发)
         */
        override fun onStop(owner: LifecycleOwner) {
            stopForegroundHeartbeatLoop()
            // 注: 后台不主动上报
        }
    }

    private fun sendHeartbeat() {
        heartbeatScope.launch {
            val db = DatabaseProvider.get(applicationContext)
            val repo = SettingsRepository(db.settingDao())
            val settings = repo.getSettings()

            val deviceId = settings.deviceId
            val token = settings.deviceToken
            val baseUrl = resolveServerBase()

            // A device that has no ID or token yet, or has no configured server, sends nothing.
            if (deviceId.isBlank() || token.isBlank() || baseUrl.isBlank()) {
                return@launch
            }

            try {
                val client = DeviceApiClient(HttpClientProvider.create())
                client.heartbeat(baseUrl, deviceId, token)
            } catch (_: Exception) {
                // 忽略上报失败
            }
        }
    }

    private fun startForegroundHeartbeatLoop() {
        // Guards against starting a second loop if onStart fires while the previous loop is still
        // active.
        if (foregroundHeartbeatJob?.isActive == true) return
        foregroundHeartbeatJob = heartbeatScope.launch {
            while (isActive) {
                delay(foregroundHeartbeatIntervalMs)
                // sendHeartbeat launches its own coroutine, so a slow request does not shift the
                // loop's 60 s timing.
                sendHeartbeat()
            }
        }
    }

    private fun stopForegroundHeartbeatLoop() {
        // Cancelling stops the loop at its next delay; heartbeats it already launched are not its
        // children and still run to completion.
        foregroundHeartbeatJob?.cancel()
        foregroundHeartbeatJob = null
    }

    private fun resolveServerBase(): String {
        val config = ServerConfigLoader.load(applicationContext)
        // If defaultEnv is not a key in envs, the first value in the map's iteration order is
        // used; an empty map gives "", which makes sendHeartbeat skip.
        return config.envs[config.defaultEnv]
            ?: config.envs.values.firstOrNull()
            ?: ""
    }
}
