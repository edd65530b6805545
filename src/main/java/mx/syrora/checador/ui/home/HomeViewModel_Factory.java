/*
 * Builds HomeViewModel instances from five providers covering session, device, pending punches,
 * sync scheduling and catalog. create stores the providers without reading them. Each get call
 * reads every provider once, in constructor order, and passes the results to newInstance, which
 * calls the HomeViewModel constructor directly so callers holding plain instances can skip the
 * providers.
 */
package mx.syrora.checador.ui.home;

import dagger.internal.Factory;
import dagger.internal.Provider;

import mx.syrora.checador.domain.port.CatalogPort;
import mx.syrora.checador.domain.port.DevicePort;
import mx.syrora.checador.domain.port.PendingPunchPort;
import mx.syrora.checador.domain.port.SessionPort;
import mx.syrora.checador.domain.port.SyncSchedulerPort;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  /**
   * Each provider field is final and set once in the constructor, so a factory keeps the same five
   * sources for its whole lifetime.
   */
  private final Provider<SessionPort> sessionProvider;

  private final Provider<DevicePort> deviceProvider;

  private final Provider<PendingPunchPort> pendingProvider;

  private final Provider<SyncSchedulerPort> syncProvider;

  private final Provider<CatalogPort> catalogProvider;

  public HomeViewModel_Factory(Provider<SessionPort> sessionProvider,
      Provider<DevicePort> deviceProvider, Provider<PendingPunchPort> pendingProvider,
      Provider<SyncSchedulerPort> syncProvider, Provider<CatalogPort> catalogProvider) {
    this.sessionProvider = sessionProvider;
    this.deviceProvider = deviceProvider;
    this.pendingProvider = pendingProvider;
    this.syncProvider = syncProvider;
    this.catalogProvider = catalogProvider;
  }

  @Override
  public HomeViewModel get() {
    // Whether successive view models share dependency objects depends on how each provider is
    // scoped, not on this factory.
    return newInstance(sessionProvider.get(), deviceProvider.get(), pendingProvider.get(), syncProvider.get(), catalogProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<SessionPort> sessionProvider,
      Provider<DevicePort> deviceProvider, Provider<PendingPunchPort> pendingProvider,
      Provider<SyncSchedulerPort> syncProvider, Provider<CatalogPort> catalogProvider) {
    return new HomeViewModel_Factory(sessionProvider, deviceProvider, pendingProvider, syncProvider, catalogProvider);
  }

  public static HomeViewModel newInstance(SessionPort session, DevicePort device,
      PendingPunchPort pending, SyncSchedulerPort sync, CatalogPort catalog) {
    return new HomeViewModel(session, device, pending, sync, catalog);
  }
}
