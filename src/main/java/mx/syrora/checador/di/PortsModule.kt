/*
 * Binds each domain port interface to the data-layer class that implements it, so code that asks
 * for a port gets that class. Every binding lives in the singleton component and carries its own
 * singleton scope, so each port resolves to a single cached instance for the whole app. Because
 * these are abstract @Binds methods with no bodies, Hilt must be able to construct each
 * implementation class itself, through an injectable constructor or another provider. Nothing here
 * sets an order of creation: an instance is built the first time something injects that port.
 */
package mx.syrora.checador.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import mx.syrora.checador.data.biometric.FaceNetCapture
import mx.syrora.checador.data.device.DeviceProvider
import mx.syrora.checador.data.local.PendingPunchStore
import mx.syrora.checador.data.location.FusedLocationSource
import mx.syrora.checador.data.remote.SupabaseCatalog
import mx.syrora.checador.data.remote.SupabasePunchApi
import mx.syrora.checador.data.remote.SupabaseSession
import mx.syrora.checador.data.sync.WorkManagerSyncScheduler
import mx.syrora.checador.domain.port.AgreementPort
import mx.syrora.checador.domain.port.CatalogPort
import mx.syrora.checador.domain.port.DevicePort
import mx.syrora.checador.domain.port.FaceCapturePort
import mx.syrora.checador.domain.port.LocationPort
import mx.syrora.checador.domain.port.PendingPunchPort
import mx.syrora.checador.domain.port.PunchApiPort
import mx.syrora.checador.domain.port.SessionPort
import mx.syrora.checador.domain.port.SyncSchedulerPort

/** Maps every domain port to its data-layer implementation. */
@Module
@InstallIn(SingletonComponent::class)
abstract class PortsModule {

    // The same SupabaseSession object backs the session and agreements ports.
    @Binds @Singleton abstract fun session(impl: SupabaseSession): SessionPort
    /**
     * Both session and agreement lookups go through this one implementation type, so replacing it
     * here changes what every AgreementPort consumer receives.
     */
    @Binds @Singleton abstract fun agreements(impl: SupabaseSession): AgreementPort

    /**
     * Each line below follows the same one-to-one rule: a port may be bound only once in this
     * component, so a second binding for the same port would be a duplicate binding error.
     */
    @Binds @Singleton abstract fun catalog(impl: SupabaseCatalog): CatalogPort
    @Binds @Singleton abstract fun location(impl: FusedLocationSource): LocationPort
    @Binds @Singleton abstract fun faceCapture(impl: FaceNetCapture): FaceCapturePort
    @Binds @Singleton abstract fun device(impl: DeviceProvider): DevicePort
    @Binds @Singleton abstract fun punchApi(impl: SupabasePunchApi): PunchApiPort
    @Binds @Singleton abstract fun pending(impl: PendingPunchStore): PendingPunchPort
    @Binds @Singleton abstract fun sync(impl: WorkManagerSyncScheduler): SyncSchedulerPort
}
