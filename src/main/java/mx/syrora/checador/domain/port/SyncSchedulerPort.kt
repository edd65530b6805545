package mx.syrora.checador.domain.port

/**
 * Port para pedir la sincronización de las marcaciones pendientes.
 */
interface SyncSchedulerPort {
    /**
     * Not a suspend function: it only asks for a sync and returns.
     */
    fun scheduleSync()
}
