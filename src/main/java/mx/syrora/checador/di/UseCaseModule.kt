/*
 * Builds the single RegisterPunchUseCase from the seven ports that the other module binds, adding
 * one generator for operation ids. Hilt supplies each port argument, so this method only passes
 * them through by name.
 */
package mx.syrora.checador.di

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.Provides
import java.util.UUID
import javax.inject.Singleton
import mx.syrora.checador.domain.port.CatalogPort
import mx.syrora.checador.domain.port.DevicePort
import mx.syrora.checador.domain.port.LocationPort
import mx.syrora.checador.domain.port.PendingPunchPort
import mx.syrora.checador.domain.port.PunchApiPort
import mx.syrora.checador.domain.port.SessionPort
import mx.syrora.checador.domain.port.SyncSchedulerPort
import mx.syrora.checador.domain.usecase.RegisterPunchUseCase

/** Builds the app-layer use case. All collaborators are already provided as ports. */
@Module
@InstallIn(SingletonComponent::class)
object UseCaseModule {

    /**
     * The use case itself is created once, but the id lambda runs on every call and returns a
     * fresh random UUID string, a 36-character value such as eight hex digits, a dash, then more
     * groups, so no two operations share an id.
     */
    @Provides
    @Singleton
    fun registerPunch(
        session: SessionPort,
        location: LocationPort,
        device: DevicePort,
        catalog: CatalogPort,
        api: PunchApiPort,
        pending: PendingPunchPort,
        sync: SyncSchedulerPort,
    ): RegisterPunchUseCase =
        RegisterPunchUseCase(
            session = session,
            location = location,
            device = device,
            catalog = catalog,
            api = api,
            pending = pending,
            sync = sync,
            newOperationId = { UUID.randomUUID().toString() },
        )
}
