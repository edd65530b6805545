/*
 * Schedules PunchSyncWorker through WorkManager so that queued offline punches upload once a
 * network connection exists. Each call enqueues one run under the worker's unique work name.
 */
package mx.syrora.checador.data.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import mx.syrora.checador.domain.port.SyncSchedulerPort

/**
 * WorkManager implementation of [SyncSchedulerPort]. Enqueues the
 * [PunchSyncWorker] with a network constraint and exponential backoff, under
 * a unique work name with the APPEND_OR_REPLACE policy.
 */
@Singleton
class WorkManagerSyncScheduler @Inject constructor(
    @ApplicationContext private val context: Context,
) : SyncSchedulerPort {

    override fun scheduleSync() {
        // When the worker returns Result.retry(), WorkManager waits 30 s, then 60 s, then 120 s
        // and so on between attempts.
        val request = OneTimeWorkRequestBuilder<PunchSyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE chains this run after an unfinished run with the same name, so two
        // syncs don't overlap. If that earlier chain failed or was cancelled, it is replaced
        // instead.
        WorkManager.getInstance(context).enqueueUniqueWork(
            PunchSyncWorker.WORK_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }
}
