/*
 * Registers one named periodic WorkManager job that runs DeviceTaskWorker about every five
 * minutes, and only while a network connection is available.
 */
package com.lorlavan.blackeagleai.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object DeviceTaskScheduler {
    private const val WORK_NAME = "blackeagle_device_poll"

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = PeriodicWorkRequestBuilder<DeviceTaskWorker>(5, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()

        // KEEP leaves an already enqueued job with this name alone, so repeated calls add no
        // duplicates and don't reset its timing.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}
