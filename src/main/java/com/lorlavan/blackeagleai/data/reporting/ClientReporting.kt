/*
 * Sends best-effort lifecycle reports about this app install to a configured server, keeping a
 * per-install device id in private shared preferences. init starts a background coroutine that
 * resolves the server base URL, ensures a device id exists, then reports "install" on the first
 * run and "update" when the stored version differs from the current one, followed by "startup".
 * The current version is stored before the startup report, so the next launch compares against
 * this launch's version. getOrCreateDeviceId and the startup path share the same id creation.
 */
package com.lorlavan.blackeagleai.data.reporting

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.lorlavan.blackeagleai.data.config.ServerConfigLoader
import com.lorlavan.blackeagleai.data.network.ClientReportPayload
import com.lorlavan.blackeagleai.data.network.DeviceApiClient
import com.lorlavan.blackeagleai.data.network.HttpClientProvider
import com.lorlavan.blackeagleai.util.Time
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ClientReporting {

    fun init(context: Context) {
        // Runs on the IO dispatcher so config loading, preference reads and network calls stay off
        // the caller's thread; only applicationContext reaches the coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                reportOnStartup(context.applicationContext)
            } catch (e: Exception) {
                // Reporting is best-effort; failures are ignored.
            }
        }
    }

    fun getOrCreateDeviceId(context: Context): String {
        val now = Time.nowIso()
        val prefs = context.applicationContext.prefs()
        // The first-launch flag is dropped here, so if this runs before startup reporting,
        // reportOnStartup sees an existing id and sends no install event.
        val (deviceId, _, _) = prefs.ensureDeviceId(now)
        return deviceId
    }

    internal suspend fun reportOnStartup(context: Context) {
        val baseUrl = resolveServerBase(context)
        // With no usable URL nothing is reported and the last version is not stored either.
        if (baseUrl.isBlank()) return
        val prefs = context.prefs()
        val now = Time.nowIso()
        val (deviceId, firstLaunch, firstSeenAt) = prefs.ensureDeviceId(now)
        val versionInfo = context.getAppVersion()
        // A blank versionName falls back to the code as text, e.g. code 42 gives "42".
        val version = versionInfo.versionName.ifBlank { versionInfo.versionCode.toString() }

        val commonExtra = buildBaseExtra(context, versionInfo)
        val api = DeviceApiClient(HttpClientProvider.create())

        if (firstLaunch) {
            val extra = commonExtra + mapOf(
                "source" to "installer",
                "firstSeenAt" to firstSeenAt,
            )
            api.reportClient(baseUrl, buildPayload("install", version, deviceId, extra))
        }

        val lastVersion = prefs.getString(KEY_LAST_VERSION, null)
        // Skipped on the first run (nothing stored) and when versions match; stored "1.2" with
        // current "1.3" sends from=1.2, to=1.3.
        if (!lastVersion.isNullOrBlank() && lastVersion != version) {
            val extra = commonExtra + mapOf(
                "from" to lastVersion,
                "to" to version,
            )
            api.reportClient(baseUrl, buildPayload("update", version, deviceId, extra))
        }

        // If an earlier report throws, this write is skipped and the old version stays stored, so
        // the update event is tried again next launch; install is not, because the id was already
        // saved.
        prefs.edit()
            .putString(KEY_LAST_VERSION, version)
            .putString(KEY_LAST_STARTUP_AT, now)
            .apply()

        api.reportClient(baseUrl, buildPayload("startup", version, deviceId, commonExtra))
    }

    private fun buildPayload(
        event: String,
        version: String,
        deviceId: String,
        extra: Map<String, String>,
    ): ClientReportPayload {
        return ClientReportPayload(
            client = "BlackEagleAndroidClient",
            event = event,
            version = version,
            os = "Android ${Build.VERSION.RELEASE}",
            arch = Build.SUPPORTED_ABIS.firstOrNull().orEmpty(),
            deviceId = deviceId,
            extra = extra,
        )
    }

    private fun buildBaseExtra(context: Context, versionInfo: AppVersionInfo): Map<String, String> {
        return mapOf(
            "deviceName" to buildDeviceName(),
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "brand" to Build.BRAND,
            "sdkInt" to Build.VERSION.SDK_INT.toString(),
            "release" to Build.VERSION.RELEASE,
            "packageName" to context.packageName,
            "versionCode" to versionInfo.versionCode.toString(),
        )
    }

    private suspend fun resolveServerBase(context: Context): String {
        val config = ServerConfigLoader.load(context)
        // Prefers the defaultEnv entry, then the first entry in map iteration order, else an empty
        // string.
        return config.envs[config.defaultEnv] ?: config.envs.values.firstOrNull().orEmpty()
    }

    private fun SharedPreferences.ensureDeviceId(nowIso: String): Triple<String, Boolean, String> {
        val existing = getString(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) {
            // An id saved without a first-seen time reports the current time instead.
            val firstSeenAt = getString(KEY_FIRST_SEEN_AT, nowIso).orEmpty()
            return Triple(existing, false, firstSeenAt)
        }

        // Millis plus 8 hex characters, e.g. "123456-0a1b2c3d".
        val newId = "${System.currentTimeMillis()}-${randomHex(4)}"
        edit()
            .putString(KEY_DEVICE_ID, newId)
            .putString(KEY_FIRST_SEEN_AT, nowIso)
            .apply()
        return Triple(newId, true, nowIso)
    }

    private fun randomHex(bytes: Int): String {
        val buffer = ByteArray(bytes)
        SecureRandom().nextBytes(buffer)
        // Each byte becomes exactly two lowercase hex digits, negatives included, so 4 bytes give
        // 8 characters.
        return buffer.joinToString("") { "%02x".format(it) }
    }

    private fun buildDeviceName(): String {
        val parts = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
        // Blank parts are dropped; if both are blank the name is "Android".
        return parts.joinToString(" ").ifBlank { "Android" }
    }

    private fun Context.prefs(): SharedPreferences {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun Context.getAppVersion(): AppVersionInfo {
        val packageInfo = getPackageInfo(this)
        val versionName = packageInfo.versionName ?: ""
        // API 28+ reads the long code, which includes the major part; older versions widen the int
        // code.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        return AppVersionInfo(versionName, versionCode)
    }

    private fun getPackageInfo(context: Context): PackageInfo {
        val packageManager = context.packageManager
        // API 33+ needs the PackageInfoFlags overload; 0 asks for no extra package data.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(context.packageName, 0)
        }
    }

    /**
     * Renaming these loses the stored id, so the next startup is treated as a first launch and
     * sends install again.
     */
    private const val PREFS_NAME = "client_meta"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_FIRST_SEEN_AT = "first_seen_at"
    private const val KEY_LAST_VERSION = "last_version"
    private const val KEY_LAST_STARTUP_AT = "last_startup_at"

    private data class AppVersionInfo(val versionName: String, val versionCode: Long)
}
