/*
 * Supplies a RegisterPunchUseCase through UseCaseModule's registerPunch method. That method needs
 * seven ports: session, location, device, catalog, punch API, pending punches and sync scheduler.
 * get() resolves each port from its provider, and the static registerPunch passes them to the
 * module's INSTANCE and then rejects a null result.
 */
package mx.syrora.checador.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import mx.syrora.checador.domain.port.CatalogPort;
import mx.syrora.checador.domain.port.DevicePort;
import mx.syrora.checador.domain.port.LocationPort;
import mx.syrora.checador.domain.port.PendingPunchPort;
import mx.syrora.checador.domain.port.PunchApiPort;
import mx.syrora.checador.domain.port.SessionPort;
import mx.syrora.checador.domain.port.SyncSchedulerPort;
import mx.syrora.checador.domain.usecase.RegisterPunchUseCase;

public final class UseCaseModule_RegisterPunchFactory implements Factory<RegisterPunchUseCase> {
  private final Provider<SessionPort> sessionProvider;

  private final Provider<LocationPort> locationProvider;

  private final Provider<DevicePort> deviceProvider;

  private final Provider<CatalogPort> catalogProvider;

  private final Provider<PunchApiPort> apiProvider;

  private final Provider<PendingPunchPort> pendingProvider;

  private final Provider<SyncSchedulerPort> syncProvider;

  public UseCaseModule_RegisterPunchFactory(Provider<SessionPort> sessionProvider,
      Provider<LocationPort> locationProvider, Provider<DevicePort> deviceProvider,
      Provider<CatalogPort> catalogProvider, Provider<PunchApiPort> apiProvider,
      Provider<PendingPunchPort> pendingProvider, Provider<SyncSchedulerPort> syncProvider) {
    this.sessionProvider = sessionProvider;
    this.locationProvider = locationProvider;
    this.deviceProvider = deviceProvider;
    this.catalogProvider = catalogProvider;
    this.apiProvider = apiProvider;
    this.pendingProvider = pendingProvider;
    this.syncProvider = syncProvider;
  }

  @Override
  public RegisterPunchUseCase get() {
    // Each get() resolves all seven providers and calls the module again. This factory keeps no
    // built use case, so any reuse must come from scoping outside it.
    return registerPunch(sessionProvider.get(), locationProvider.get(), deviceProvider.get(), catalogProvider.get(), apiProvider.get(), pendingProvider.get(), syncProvider.get());
  }

  /**
   * Only wraps the providers without reading them, so no dependency is created until get() is
   * called.
   */
  public static UseCaseModule_RegisterPunchFactory create(Provider<SessionPort> sessionProvider,
      Provider<LocationPort> locationProvider, Provider<DevicePort> deviceProvider,
      Provider<CatalogPort> catalogProvider, Provider<PunchApiPort> apiProvider,
      Provider<PendingPunchPort> pendingProvider, Provider<SyncSchedulerPort> syncProvider) {
    return new UseCaseModule_RegisterPunchFactory(sessionProvider, locationProvider, deviceProvider, catalogProvider, apiProvider, pendingProvider, syncProvider);
  }

  public static RegisterPunchUseCase registerPunch(SessionPort session, LocationPort location,
      DevicePort device, CatalogPort catalog, PunchApiPort api, PendingPunchPort pending,
      SyncSchedulerPort sync) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // callers of get() never receive a null use case. Every call goes through the same
    // UseCaseModule.INSTANCE object.
    return Preconditions.checkNotNullFromProvides(UseCaseModule.INSTANCE.registerPunch(session, location, device, catalog, api, pending, sync));
  }
}
