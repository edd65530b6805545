/*
 * Builds the home screen state as one flow. refresh reads the employee, the pending-punch count,
 * the signing-key state and the punch policy in sequence. It wraps each read in runCatching, so a
 * failing read falls back to null, zero or MISSING and the refresh still finishes. From the policy
 * it derives a worksite name and a Spanish schedule label. It asks for a sync when punches are
 * queued, then publishes every field in one update. Re-registering the key either refreshes or
 * sets keyError, and signing out flags signedOut.
 */
package mx.syrora.checador.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.syrora.checador.domain.model.ScheduleVerdict
import mx.syrora.checador.domain.port.CatalogPort
import mx.syrora.checador.domain.port.DevicePort
import mx.syrora.checador.domain.port.PendingPunchPort
import mx.syrora.checador.domain.port.SessionPort
import mx.syrora.checador.domain.port.SyncSchedulerPort

/** Summary of the signed-in employee, the pending backlog, and the local signing key's health. */
@HiltViewModel
class HomeViewModel
    @Inject
    constructor(
        private val session: SessionPort,
        private val device: DevicePort,
        private val pending: PendingPunchPort,
        private val sync: SyncSchedulerPort,
        private val catalog: CatalogPort,
    ) : ViewModel() {
        private val _state = MutableStateFlow(HomeUiState())

        // Read-only view for the UI; only this class writes through _state.
        val state: StateFlow<HomeUiState> = _state.asStateFlow()

        fun refresh(): Job =
            viewModelScope.launch {
                // loading goes up first and stays up until the final update below clears it,
                // because every read in between runs one after another in this coroutine.
                _state.update { it.copy(loading = true) }
                val employee = runCatching { session.currentEmployee() }.getOrNull()
                val pendingCount = runCatching { pending.count() }.getOrDefault(0)
                // A failed read shows the key as MISSING instead of keeping the value from the
                // previous refresh.
                val keyState =
                    runCatching { device.signingKeyState() }
                        .getOrDefault(mx.syrora.checador.domain.port.DeviceKeyState.MISSING)

                // Best-effort policy read; on failure the worksite and schedule labels stay blank.
                val policy = runCatching { catalog.punchPolicy() }.getOrNull()

                // The employee's default worksite, otherwise the policy's only worksite.
                val worksiteName =
                    policy?.let { p ->
                        p.worksites.firstOrNull { it.id == employee?.defaultWorksiteId }?.name
                            ?: p.worksites.singleOrNull()?.name
                    }

                // One-line schedule label from the policy's window; UNKNOWN shows nothing.
                val scheduleText =
                    policy?.window?.let { w ->
                        when (w.verdict) {
                            // Example: shiftName "Matutino" and endsAt "14:00" give "En turno ·
                            // Matutino, hasta las 14:00". If both are null, the label is just "En
                            // turno".
                            ScheduleVerdict.INSIDE -> {
                                val turno = w.shiftName?.let { " · $it" }.orEmpty()
                                val hora = w.endsAt?.let { ", hasta las $it" }.orEmpty()
                                "En turno$turno$hora"
                            }
                            // Without startsAt the label is null, even when shiftName or endsAt
                            // exist. Example: startsAt "08:00" and endsAt "14:00" with no name
                            // give "Turno: de 08:00 a 14:00".
                            ScheduleVerdict.OUTSIDE ->
                                w.startsAt?.let {
                                    val nombreTurno = w.shiftName?.let { n -> " $n" }.orEmpty()
                                    val fin = w.endsAt?.let { e -> " a $e" }.orEmpty()
                                    "Turno$nombreTurno: de $it$fin"
                                }
                            ScheduleVerdict.UNSCHEDULED -> "Hoy sin turno asignado"
                            ScheduleVerdict.UNKNOWN -> null
                        }
                    }

                // A sync is requested only when something is queued. A count that failed and fell
                // back to 0 skips it too.
                if (pendingCount > 0) sync.scheduleSync()
                // One update, so collectors see every field change together with loading cleared.
                _state.update {
                    it.copy(
                        loading = false,
                        employee = employee,
                        worksiteName = worksiteName,
                        shiftText = scheduleText,
                        pendingCount = pendingCount,
                        keyState = keyState,
                    )
                }
            }

        /** Registers this phone's signing key again, then refreshes; shows an error if that fails. */
        fun reregistrarLlave(): Job =
            viewModelScope.launch {
                // Clears any earlier keyError so an old message does not stay on screen during a
                // retry.
                _state.update { it.copy(loading = true, keyError = null) }
                // A thrown exception and a failed returned result both collapse to null and take
                // the error branch.
                val result =
                    runCatching {
                        device.registerSigningKey()
                    }.getOrNull()?.getOrNull()
                if (result == null) {
                    _state.update {
                        it.copy(
                            loading = false,
                            keyError =
                                "No se pudo registrar este telefono. Revisa la señal e intenta otra vez." +
                                    " Si sigue fallando, sal de tu cuenta y pide un codigo a RH.",
                        )
                    }
                } else {
                    // refresh starts its own coroutine. It re-reads the key state and clears
                    // loading, and keyError stays null from the step above.
                    refresh()
                }
            }

        fun signOut(): Job =
            viewModelScope.launch {
                // signedOut is set only after session.signOut() returns without throwing.
                session.signOut()
                _state.update { it.copy(signedOut = true) }
            }
    }
