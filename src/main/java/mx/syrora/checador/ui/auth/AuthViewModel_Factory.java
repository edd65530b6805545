/*
 * Builds AuthViewModel instances from a SessionPort provider and a DevicePort provider. create
 * stores the two providers; every get call asks both for a value and passes the values to
 * newInstance, which invokes the constructor directly and can also be called without providers.
 */
package mx.syrora.checador.ui.auth;

import dagger.internal.Factory;
import dagger.internal.Provider;

import mx.syrora.checador.domain.port.DevicePort;
import mx.syrora.checador.domain.port.SessionPort;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<SessionPort> sessionProvider;

  private final Provider<DevicePort> deviceProvider;

  public AuthViewModel_Factory(Provider<SessionPort> sessionProvider,
      Provider<DevicePort> deviceProvider) {
    this.sessionProvider = sessionProvider;
    this.deviceProvider = deviceProvider;
  }

  @Override
  public AuthViewModel get() {
    // Session comes first, matching the constructor's parameter order.
    return newInstance(sessionProvider.get(), deviceProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<SessionPort> sessionProvider,
      Provider<DevicePort> deviceProvider) {
    return new AuthViewModel_Factory(sessionProvider, deviceProvider);
  }

  public static AuthViewModel newInstance(SessionPort session, DevicePort device) {
    return new AuthViewModel(session, device);
  }
}
