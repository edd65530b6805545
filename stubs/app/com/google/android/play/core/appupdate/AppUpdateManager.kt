// STAND-IN for Google Play's in-app update service (com.google.android.play:app-update), which
// needs the Play Store app. It answers from StandInPlayStore, a setting a run changes: no update
// by default. Only the members the app calls.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/** What the stand-in Play Store says about this app; runs change it. */
object StandInPlayStore {
    /** One of [UpdateAvailability]; UPDATE_NOT_AVAILABLE unless a run says otherwise. */
    @Volatile var availability: Int = UpdateAvailability.UPDATE_NOT_AVAILABLE
    @Volatile var immediateAllowed: Boolean = true
    /** Action of the screen the immediate flow opens. */
    const val ACTION_UPDATE_FLOW = "com.google.android.play.core.appupdate.IMMEDIATE_UPDATE"
}

class AppUpdateInfo internal constructor(private val availability: Int, private val immediateAllowed: Boolean) {
    fun updateAvailability(): Int = availability
    fun isUpdateTypeAllowed(type: Int): Boolean =
        availability != UpdateAvailability.UPDATE_NOT_AVAILABLE && (type != AppUpdateType.IMMEDIATE || immediateAllowed)
}

class AppUpdateOptions private constructor(val appUpdateType: Int) {
    class Builder internal constructor(private val type: Int) {
        fun build() = AppUpdateOptions(type)
    }

    companion object {
        @JvmStatic fun newBuilder(type: Int) = Builder(type)
    }
}

class AppUpdateManager internal constructor() {
    val appUpdateInfo: Task<AppUpdateInfo>
        get() = Tasks.forResult(AppUpdateInfo(StandInPlayStore.availability, StandInPlayStore.immediateAllowed))

    /** Opens the update screen over [activity]; the update then counts as started by the app. */
    fun startUpdateFlowForResult(info: AppUpdateInfo, activity: Activity, options: AppUpdateOptions, requestCode: Int): Boolean {
        if (!info.isUpdateTypeAllowed(options.appUpdateType)) return false
        StandInPlayStore.availability = UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
        activity.startActivityForResult(
            Intent(StandInPlayStore.ACTION_UPDATE_FLOW).putExtra("type", options.appUpdateType), requestCode,
        )
        return true
    }
}

object AppUpdateManagerFactory {
    @JvmStatic fun create(@Suppress("UNUSED_PARAMETER") context: android.content.Context) = AppUpdateManager()
}
